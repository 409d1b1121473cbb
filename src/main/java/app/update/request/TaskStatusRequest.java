/*
 * Queries one task's status; GetInfoRequest sends taskId and stores the reply in status.
 */
package app.update.request;

public class TaskStatusRequest extends GetInfoRequest<Integer> {
    public final String taskId;
    public Integer status = 0;

    public TaskStatusRequest(String pid, String taskId) {
        super(pid);
        this.taskId = taskId;
    }
}
