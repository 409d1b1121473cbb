/*
 * State with no download: always done, keyed "Idle", with no-op actions.
 */
package app.download.state;

public class IdleState extends AbstractDownloadState {

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public String getKey() {
        return "Idle";
    }

}
