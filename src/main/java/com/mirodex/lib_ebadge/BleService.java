/*
 * Defines, for concrete Android services, the broadcast contract used to report command outcomes.
 * That contract is an action string, extra names for the command and its result, command ids, and
 * result codes. Commands exist both as the KLT_CMD enum and as int constants taken from its ids,
 * while results are given both as int constants and as the CMD_RESULT enum. The two enums' lookup
 * methods turn a received int back into a constant and return null for any id they do not list.
 */
package com.mirodex.lib_ebadge;

import android.app.Service;

public abstract class BleService extends Service {
    private static final String TAG = "BleService";
    public static final String ACTION_RESULT = "mirodex.ble.service.action.RESULT";
    public static final String NAME_EXTRA_INT_command = "command";
    public static final String NAME_EXTRA_INT_command_result = "commandResult";


    public enum KLT_CMD {
        CMD_connect(100)
        ,CMD_disconnect(200);

        private int id;
        KLT_CMD(int id) {this.id=id;}
        public int getId() {return id;}
        /**
         * Returns null for any id other than 100 or 200, so callers must check for null before
         * using the result.
         */
        public static KLT_CMD getKltCmd(int id){
            if (id == CMD_connect.id) return CMD_connect;
            if (id == CMD_disconnect.id) return CMD_disconnect;
            return null;
        }
    }
    /**
     * These take their values from the enum, so COMMAND_connect is 100 and COMMAND_disconnect is
     * 200.
     */
    public static final int COMMAND_connect = KLT_CMD.CMD_connect.getId();
    public static final int COMMAND_disconnect = KLT_CMD.CMD_disconnect.getId();

    public static final int COMMAND_RESULT_success = 0;
    public static final int COMMAND_RESULT_failed = 1;
    public static final int COMMAND_RESULT_unknown_command = 10;
    public static final int COMMAND_RESULT_error_parameter = 12;
    public static final int COMMAND_RESULT_connection_not_exist = 20;
    public static final int COMMAND_RESULT_connection_not_ready = 21;
    public static final int COMMAND_RESULT_connection_exist = 22;
    public static final int COMMAND_RESULT_ignore_due_to_previous_command_still_running = 23;
    /**
     * CMD_RESULT has no constant for 30, so getById(30) returns null.
     */
    public static final int COMMAND_RESULT_command_response_timeout = 30;
    public enum CMD_RESULT {
        success(0),
        failed(1),
        unknown_command(10),
        error_parameter(12),
        connection_not_exist(20),
        connection_not_ready(21),
        connection_exist(22),
        ignore_due_to_previous_command_still_running(23);

        /**
         * Package-private with no getter, so code outside this package cannot read an entry's
         * numeric code.
         */
        int id;
        CMD_RESULT(int id) { this.id=id;}
        public static CMD_RESULT getById(int id){
            if (id == success.id) return success;
            else if (id == failed.id) return failed;
            else if (id == unknown_command.id) return unknown_command;
            else if (id == error_parameter.id) return error_parameter;
            else if (id == connection_not_exist.id) return connection_not_exist;
            else if (id == connection_not_ready.id) return connection_not_ready;
            else if (id == connection_exist.id) return connection_exist;
            else if (id == ignore_due_to_previous_command_still_running.id) return ignore_due_to_previous_command_still_running;
            return null;
        }
    }
}
