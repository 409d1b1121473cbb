/*
 * Describes one task: its taskId and owning batchId, the bot it concerns, the device cuid, the
 * room, a status and a finish time. Every field is a boxed type or a String and there is no
 * constructor, so all of them read null until set.
 */
package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;

public class TaskDetailInfoBean implements Serializable{
    /**
     * batchId is a Long, the same type as HotelIntroBean.batchId, so a batch id can be copied
     * between the two without conversion.
     */
    private Long taskId;
    private Long batchId;
    private String botId;
    private String botName;
    private String cuid;
    private Integer status;
    private Integer finishTime;
    private String roomId;

    public void setTaskId(Long taskId){
        this.taskId = taskId;
    }
    public Long getTaskId(){
        return this.taskId;
    }
    public void setBatchId(Long batchId){
        this.batchId = batchId;
    }
    public Long getBatchId(){
        return this.batchId;
    }
    public void setBotId(String botId){
        this.botId = botId;
    }
    public String getBotId(){
        return this.botId;
    }
    public void setBotName(String botName){
        this.botName = botName;
    }
    public String getBotName(){
        return this.botName;
    }
    public void setCuid(String cuid){
        this.cuid = cuid;
    }
    public String getCuid(){
        return this.cuid;
    }
    public void setStatus(Integer status){
        this.status = status;
    }
    public Integer getStatus(){
        return this.status;
    }
    /**
     * finishTime is an Integer, not a Long, so values above Integer.MAX_VALUE (2147483647) cannot
     * be held. Unboxing it while it is null throws NullPointerException.
     */
    public void setFinishTime(Integer finishTime){
        this.finishTime = finishTime;
    }
    public Integer getFinishTime(){
        return this.finishTime;
    }
    public void setRoomId(String roomId){
        this.roomId = roomId;
    }
    public String getRoomId(){
        return this.roomId;
    }
}
