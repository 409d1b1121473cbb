/*
 * Gson-mapped envelope for a message sent to the client, holding the sender identities in From, a
 * raw server payload, the client-directed content and a uuid. JSON keys come from @SerializedName
 * where given and from the field names otherwise, and the client content may arrive under either
 * of two keys.
 */
package com.baidu.dueros.libdlp.bean;

import com.google.gson.annotations.SerializedName;

public class ToClientOuter {

    public static class From {
        @SerializedName("client_id")
        private String clientId;
        @SerializedName("dueros-device-id")
        private String duerosDeviceId;
        @SerializedName("remote_id")
        private String remoteId;
        private String uuid;

        public String getClientId() {
            return clientId;
        }

        public String getDuerosDeviceId() {
            return duerosDeviceId;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public String getUuid() {
            return uuid;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setDuerosDeviceId(String duerosDeviceId) {
            this.duerosDeviceId = duerosDeviceId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }

    private From from;

    private RawPayload serverMessage;

    /**
     * Gson reads this field from "to_client" or "directive" but always writes it as "to_client".
     */
    @SerializedName(value = "to_client", alternate = {"directive"})
    private ToClient toClient;

    /**
     * The only constructor takes just the client content; from, serverMessage and uuid are left
     * null until set.
     */
    public ToClientOuter(ToClient toClient) {
        this.toClient = toClient;
    }

    private String uuid;

    public From getFrom() {
        return from;
    }

    public RawPayload getServerMessage() {
        return serverMessage;
    }

    public ToClient getToClient() {
        return toClient;
    }

    public String getUuid() {
        return uuid;
    }

    public void setFrom(From from) {
        this.from = from;
    }

    public void setServerMessage(RawPayload serverMessage) {
        this.serverMessage = serverMessage;
    }

    public void setToClient(ToClient toClient) {
        this.toClient = toClient;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // Prints only toClient and uuid, leaving out from and serverMessage.
        return "ToClientOuter{" + "ToClient=" + toClient + '\'' + ", uuid='" + uuid + "'}";
    }
}
