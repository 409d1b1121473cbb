/*
 * A command that does nothing: execute is empty, isReady always returns true and it conflicts with
 * no other command.
 */
package app.download;

import com.baidu.otaplugin.commands.OtaCommand;

public class IdleCommand extends OtaCommand {

    public IdleCommand(final String pid, final String packages, final boolean silent) {
        super(pid, packages, silent);
    }

    @Override
    public CmdType getCmdType() {
        return CmdType.IdleCmd;
    }

    @Override
    public void execute() {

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
