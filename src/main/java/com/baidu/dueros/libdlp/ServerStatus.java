/*
 * Holds a server error reply as Gson fills it, with status kept as a string that callers compare
 * with codes such as "-201" and "-207". The nested body carries a message and the JSON key
 * device_status.
 */
package com.baidu.dueros.libdlp;

import com.baidu.dueros.common.NotProguard;
import com.google.gson.annotations.SerializedName;

@NotProguard
public class ServerStatus {

    /**
     * body : {"message":"no message waiting for the client"}
     * status : -200
     */

    private Body body;
    private String status;

    public Body getBody() {
        return body;
    }

    /**
     * Returns false when the reply has no body object.
     */
    public boolean getDeviceStatus() {
        if (getBody() == null) {
            return false;
        }
        return getBody().isDeviceStatus();
    }

    public String getStatus() {
        return status;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static class Body {
        /**
         * message : no message waiting for the client
         */

        private String message;
        /**
         * Maps the JSON key device_status; the field stays false when the key is absent.
         */
        @SerializedName("device_status")
        private boolean deviceStatus;

        public String getMessage() {
            return message;
        }

        public boolean isDeviceStatus() {
            return deviceStatus;
        }

        public void setDeviceStatus(boolean deviceStatus) {
            this.deviceStatus = deviceStatus;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
