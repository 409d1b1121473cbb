/*
 * When executed, asks the CommandManager for this cacheKey to interrupt Silence and then Download
 * commands for its filter list. It is ready as soon as it exists, never conflicts with another
 * command and is never silent.
 */
package app.download;

import com.baidu.loglib.LogUtils;
import com.baidu.otaplugin.commands.OtaCommand;

public class InterruptCommand extends OtaCommand {

    public InterruptCommand(final String pid, final String packages) {
        super(pid, packages, false);
    }

    @Override
    public CmdType getCmdType() {
        return CmdType.Interrupt;
    }

    @Override
    public void execute() {
        LogUtils.i("InterruptCmd:%s", filterList);
        CommandManager.of(cacheKey).interrupt(filterList, CmdType.Silence);
        CommandManager.of(cacheKey).interrupt(filterList, CmdType.Download);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean conflictsWith(final OtaCommand other) {
        return false;
    }
}
