/*
 * Describes one connectivity event: its time, whether it came from the smack connection or the
 * internet link, a connection type code, and whether it connected, disconnected or reconnected.
 * The int constructor and the int getters translate the two enums to and from their ordinals, so
 * the ints they exchange depend on the order in which the constants are declared. toString joins
 * the fields into one comma-separated line.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.TimeFormatter;

public class ConnectivityLog {
    public enum ConnectionMedium {
        CONN_MEDIUM_SMACK,
        CONN_MEDIUM_INTERNET;

        @Override
        public String toString() {
            switch (this) {
                case CONN_MEDIUM_INTERNET:
                    return "Internet";
                case CONN_MEDIUM_SMACK:
                    return "smack";
                default:
                    return "unknown";
            }

        }
    }

    public enum ConnectionStatus {
        CONN_STATUS_CONNECTED,
        CONN_STATUS_DISCONNECTED,
        CONN_STATUS_RECONNECTED;

        @Override
        public String toString() {
            switch (this) {
                case CONN_STATUS_CONNECTED:
                    return "connected";
                case CONN_STATUS_DISCONNECTED:
                    return "disconnected";
                case CONN_STATUS_RECONNECTED:
                    return "reconnected";
                default:
                    return "unknown";
            }

        }
    }

    public long ts;
    public ConnectionMedium connMedium;
    public ConnectionStatus connStatus;
    public int connType;

    /**
     * connMedium and connStatus are ordinals; for example, 1 and 2 give CONN_MEDIUM_INTERNET and
     * CONN_STATUS_RECONNECTED. A value outside 0–1 or 0–2 throws ArrayIndexOutOfBoundsException.
     */
    public ConnectivityLog(long ts, int connMedium, int connType, int connStatus) {
        this.ts = ts;
        this.connMedium = ConnectionMedium.values()[connMedium];
        this.connStatus = ConnectionStatus.values()[connStatus];
        this.connType = connType;

    }

    public ConnectivityLog(long ts, ConnectionMedium connMedium, int connType, ConnectionStatus connStatus) {
        this.ts = ts;
        this.connMedium = connMedium;
        this.connStatus = connStatus;
        this.connType = connType;

    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * Returns the ordinal, the form the int constructor takes back, so reordering the enum
     * constants changes what stored values mean.
     */
    public int getConnMedium() {
        return connMedium.ordinal();
    }

    public void setConnMedium(ConnectionMedium connMedium) {
        this.connMedium = connMedium;
    }

    public int getConnType() {
        return connType;
    }

    public void setConnType(int connType) {
        this.connType = connType;
    }

    public int getConnStatus() {
        return connStatus.ordinal();
    }

    public void setConnStatus(ConnectionStatus connStatus) {
        this.connStatus = connStatus;
    }

    @Override
    public String toString() {
        // The timestamp is formatted as day_month_hour_minute_second_millis, followed by medium,
        // status and the name NetworkUtils gives for connType.
        return TimeFormatter.formatMillis("dd_MM_HH_mm_ss_SSS", ts) + " , " + connMedium.toString() + " , "
                + connStatus.toString() + " , " + NetworkUtils.getConnectionTypeName(-1, connType);
    }
}
