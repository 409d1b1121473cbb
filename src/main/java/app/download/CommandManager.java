package app.download;

import com.baidu.otaplugin.commands.OtaCommand;

import ota.sdk.core.command.QueueHolder;

import java.util.Arrays;

/**
 * Acts on the queued commands of one product.
 */
public class CommandManager {
    public final QueueHolder holder;

    public CommandManager(QueueHolder holder) {
        this.holder = holder;
    }

    public static CommandManager of(String pid) {
        return new CommandManager(QueueHolder.get(pid));
    }

    /** Interrupts the queued commands of this type for these packages ("a;b;" or one name). */
    public void interrupt(String packages, OtaCommand.CmdType type) {
        for (OtaCommand command : holder.commands) {
            if (command.getCmdType() == type && Arrays.asList(packages.split(";")).contains(command.filterList)) {
                command.interrupt();
            }
        }
    }
}
