/*
 * Worker for a format that is not split into blocks: file handling and progress reset do nothing,
 * and with no saved record createBlocks throws, ending the download with status 4.
 */
package app.download.core;

public class OpFormatWorker extends DownloadWorker {
    @Override
    public void openFile(boolean flag) {
    }

    @Override
    public void closeFile(boolean flag) {
    }

    @Override
    public void notifyResult() {
    }

    public OpFormatWorker(DownloadTaskBase base, String tag) {
        super(base, tag);
    }

    @Override
    public void createBlocks() throws Exception {
        throw new Exception("unsupport OPFormat file");
    }
}
