/*
 * Runs one push-server session on its own thread. It initialises a native connection, calls
 * ConnectingHelper.sendSis, opens the connection, registers if needed and logs in. It then loops,
 * receiving packets, parsing each into a Command, forwarding most of them to the Handler and
 * acting on them locally. The connection id lives in the static connectionId, which ServiceHandler
 * also reads, and closing flags a close in progress. Almost every exit from run() goes through
 * closeConnection, which posts 7301. The two exceptions are the exits taken when the id is already
 * zero. stop() may come from another thread and is seen through the volatile stopped flag.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.PushConfig;
import cn.jpush.android.PushGlobals;
import cn.jpush.android.helpers.CommandHandler;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.PayloadFilter;
import cn.jpush.android.util.JLogger;
import cn.jpush.protocol.packet.command.Command;
import cn.jpush.protocol.packet.command.CommandParser;
import cn.jpush.protocol.packet.command.PayloadCommand;
import cn.jpush.protocol.packet.command.StatusCommand;
import cn.jpush.protocol.packet.payload.Payload;
import cn.jpush.protocol.packet.payload.PayloadDispatcher;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance is handed to a thread, and run() performs one whole session. The instance fields
 * are fixed at construction except stopped, while the session id is kept in the static fields
 * below.
 */
public final class PushConnection implements Runnable
{
    /**
     * Filled by the static initializer with 20 entries. Index 1 is passed as the tag in every
     * tagged log call in this class.
     */
    private static final String[] STRINGS;
    /**
     * Volatile so that a stop() called on another thread is seen by run()'s checks without
     * locking.
     */
    private volatile boolean stopped = false;
    private Context context;
    private Handler handler;
    /**
     * Passed to ConnectingHelper.register, but only when PushConfig reports that the device is not
     * yet registered.
     */
    private boolean registerOnOpen;
    /**
     * Shared by every instance and by ServiceHandler. Zero means no live connection. It is set
     * from PushProtocol.InitConn and replaced with the value PushProtocol.Close returns.
     */
    public static AtomicLong connectionId;
    /**
     * True while closeConnection is inside PushProtocol.Close. ServiceHandler also clears it when
     * it receives message 7307.
     */
    public static AtomicBoolean closing;

    /**
     * Only stores its arguments; nothing connects until run() is executed on a thread.
     */
    public PushConnection(final Context context, final Handler handler, final boolean registerOnOpen) {
        this.context = context;
        this.handler = handler;
        this.registerOnOpen = registerOnOpen;
    }

    /**
     * Does nothing but log when the id is already zero. Otherwise it swaps the id for Close's
     * return value and reports 7301 with that new value. ServiceHandler answers 7301 by passing
     * the long from the message data to onConnectionClosed.
     */
    private void closeConnection() {
        JLogger.debug(STRINGS[1], STRINGS[18] + PushConnection.connectionId.get());
        if (0L != PushConnection.connectionId.get()) {
            try {
                // The flag is raised before the native close so that other code reading closing
                // can tell a close is underway.
                PushConnection.closing.set(true);
                PushConnection.connectionId.set(PushProtocol.Close(PushConnection.connectionId.get()));
                JLogger.debug(STRINGS[1], STRINGS[17] + PushConnection.connectionId.get());
                PushConnection.closing.set(false);
            }
            catch (Exception ex) {
                // An exception from Close is only logged, and the 7301 message below is still sent
                // with whatever id remains.
                JLogger.exception();
            }
            ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7301), PushConnection.connectionId.get());
        }
        else {
            JLogger.debug();
        }
    }

    /**
     * The flag is set before the native stop, so whatever return the pending receive makes, the
     * loop meets the stopped check at the top of its next pass.
     */
    public final void stop() {
        JLogger.debug(STRINGS[1], STRINGS[19] + PushConnection.connectionId.get());
        this.stopped = true;
        PushProtocol.Stop(PushConnection.connectionId.get());
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    /**
     * The steps run strictly in order: init, sendSis, stop check, open, register, login, report
     * 7304, then the receive loop. Each failing step closes the connection and ends the thread.
     * The id is re-read with get() at every use rather than cached, because closeConnection
     * replaces it.
     */
    @Override
    public final void run() {
        JLogger.info(STRINGS[1], STRINGS[4] + Thread.currentThread().getId());
        // Publishes the new id in the shared static before anything else uses it, so
        // ServiceHandler and closeConnection see this session.
        PushConnection.connectionId.set(PushProtocol.InitConn());
        new StringBuilder(STRINGS[15]).append(PushConnection.connectionId.get());
        JLogger.debug();
        // The result may be null; configure is applied only when it is present, but openConnection
        // still receives the possibly null value.
        final SisInfo sis = ConnectingHelper.sendSis(this.context);
        if (sis != null) {
            sis.configure();
        }
        // A stop requested during the setup call is honoured here, closing the freshly initialised
        // id without ever opening it.
        if (this.stopped) {
            JLogger.warn();
            this.closeConnection();
            return;
        }
        // Receives this instance, the current id and the SisInfo; a false return closes and ends
        // the session.
        if (!ConnectingHelper.openConnection(this, this.context, PushConnection.connectionId.get(), sis)) {
            this.closeConnection();
            return;
        }
        // Short-circuit means register is called only when not already registered. On failure, a
        // register result of exactly 86400 also schedules message 1001 after 100 ms.
        // ServiceHandler handles 1001 by stopping the service and broadcasting DISCONNECTED.
        if (!PushConfig.isRegistered() && !ConnectingHelper.register(this.context, PushConnection.connectionId.get(), this.registerOnOpen)) {
            if (86400 == PushConfig.getRegisterResult()) {
                JLogger.verbose();
                this.handler.sendEmptyMessageDelayed(1001, 100L);
            }
            else {
                JLogger.verbose();
            }
            this.closeConnection();
            return;
        }
        // Login yields three outcomes: negative closes quietly, positive is reported as a failure,
        // and zero continues into the receive loop.
        final int login = ConnectingHelper.login(this.context, PushConnection.connectionId.get());
        if (login < 0) {
            this.closeConnection();
            return;
        }
        if (login > 0) {
            // The id is captured and sent before closing, so message 7306 carries the id that
            // logged in and not the one Close returns; arg2 holds the positive login value that
            // ServiceHandler passes to onLoginFailed.
            final long loginId = PushConnection.connectionId.get();
            new StringBuilder(STRINGS[2]).append(login);
            JLogger.verbose();
            ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7306, 0, login), loginId);
            this.closeConnection();
            return;
        }
        // A zero id here means the connection was already reset; closeConnection would only log
        // for zero, so the thread simply returns.
        if (0L == PushConnection.connectionId.get()) {
            JLogger.warn();
            return;
        }
        final long openedId = PushConnection.connectionId.get();
        JLogger.verbose(STRINGS[1], STRINGS[8] + openedId);
        // Message 7304 makes ServiceHandler call onLoggedIn with this id.
        ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7304), openedId);
        // One 8192-byte buffer is reused for every receive, so each packet is copied out below
        // before the next receive overwrites it.
        final byte[] buffer = new byte[8192];
        // Receive and dispatch commands until stopped or the receive call fails.
        do {
            if (this.stopped) {
                break;
            }
            JLogger.debug(STRINGS[1], STRINGS[13]);
            // A positive return is the number of bytes written into buffer; zero and negative
            // values are handled in the else branch.
            final int received = PushProtocol.RecvPush(PushConnection.connectionId.get(), buffer, 86400);
            JLogger.debug(STRINGS[1], STRINGS[6] + received + STRINGS[11] + PushConnection.connectionId.get() + STRINGS[12] + PushGlobals.status);
            // The id turning zero while receiving means the connection was closed elsewhere, so
            // the loop returns without calling closeConnection.
            if (0L == PushConnection.connectionId.get()) {
                JLogger.warn(STRINGS[1], STRINGS[14]);
                return;
            }
            if (received > 0) {
                // The exact-length copy is what the parser and PayloadDispatcher receive. For
                // example, a 120-byte packet becomes a 120-byte array, not the 8192-byte buffer.
                final byte[] data = new byte[received];
                System.arraycopy(buffer, 0, data, 0, received);
                final Command command = CommandParser.parse(data);
                // An unparseable packet is logged and dropped, and the loop goes on to the next
                // receive.
                if (command == null) {
                    JLogger.error();
                }
                else {
                    JLogger.debug(STRINGS[1], STRINGS[9] + command.getType());
                    JLogger.verbose(STRINGS[1], command.toString());
                    // Commands handled here are not forwarded to the handler.
                    boolean skipForwarding = false;
                    switch (command.getType()) {
                        case 3:
                        case 25: {
                            skipForwarding = true;
                            break;
                        }
                        case 100: {
                            // The cast assumes CommandParser returns a PayloadCommand for type
                            // 100. A null payload leaves skipForwarding false, so that command is
                            // still forwarded.
                            final Payload payload = ((PayloadCommand) command).getPayload();
                            if (payload == null) {
                                JLogger.error();
                                break;
                            }
                            skipForwarding = PayloadFilter.isInternal(payload.getType());
                            break;
                        }
                        case 19: {
                            final StatusCommand statusCommand = (StatusCommand) command;
                            if (statusCommand.getStatus() == 10 || statusCommand.getStatus() == 2) {
                                skipForwarding = true;
                                break;
                            }
                            break;
                        }
                    }
                    // Forwarding as 7302 happens before local handling and regardless of
                    // errorCode, so the handler sees failed commands too.
                    if (!skipForwarding) {
                        ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7302, command), PushConnection.connectionId.get());
                    }
                    // A non-zero errorCode suppresses all local handling below; the command is
                    // only logged.
                    if (command.errorCode != 0) {
                        JLogger.warn(STRINGS[1], STRINGS[5] + command.errorCode + STRINGS[16] + command.errorMessage);
                    }
                    else {
                        switch (command.getType()) {
                            case 3: {
                                CommandHandler.handlePushCommand(this.context, this.handler, PushConnection.connectionId.get(), command);
                                break;
                            }
                            case 19: {
                                // Status 2 posts 7303 with the current id; status 10 is only
                                // logged; any other status ends in a warning.
                                final long currentId = PushConnection.connectionId.get();
                                final int status = ((StatusCommand) command).getStatus();
                                if (status == 2) {
                                    JLogger.debug();
                                    ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7303), currentId);
                                    break;
                                }
                                if (status == 10) {
                                    JLogger.debug();
                                    break;
                                }
                                new StringBuilder(STRINGS[3]).append(status);
                                JLogger.warn();
                                break;
                            }
                            case 25: {
                                CommandHandler.handleReplyCommand(this.context, this.handler, PushConnection.connectionId.get(), command);
                                break;
                            }
                            case 10: {
                                JLogger.warn();
                                break;
                            }
                            case 100: {
                                // The dispatcher gets both the parsed command and the raw packet
                                // copy.
                                PayloadDispatcher.dispatch(this.context, this.handler, command, data);
                                break;
                            }
                            default: {
                                new StringBuilder(STRINGS[10]).append(command.getType());
                                JLogger.warn();
                                break;
                            }
                        }
                    }
                }
            }
            else {
                // Only -994 is treated as a non-fatal return, and the continue still passes
                // through the stopped check at the top. Any other value of zero or below, such as
                // 0 or -1, breaks out and closes.
                if (received == -994) {
                    JLogger.debug();
                    continue;
                }
                else {
                    JLogger.debug(STRINGS[1], STRINGS[0] + received);
                    break;
                }
            }
        } while (true);
        if (this.stopped) {
            JLogger.debug(STRINGS[1], STRINGS[7] + PushConnection.connectionId.get());
        }
        // Reached both after a stop and after a failed receive; either way the connection is
        // closed and 7301 reported.
        this.closeConnection();
    }

    // Decodes the string table.
    static {
        // Fills STRINGS one slot per outer pass. Each encoded literal's characters are XORed in
        // place with a key chosen by position modulo 5, the result is interned, stored at index,
        // and state selects the next slot.
        String[] target = new String[20];
        String encoded = "";
        // Starting at -1 sends the first value through the default case into slot 0; states 0
        // through 18 then fill slots 1 through 19.
        int state = -1;
        int index = 0;
        String[] table = target;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int ready;
            if (length <= 1) {
                pos = 0;
                ready = 0;
            }
            else {
                pos = 0;
                ready = 1;
            }
            // Each XOR pass converts one character and returns to the length check, so pos
            // advances by one per round until it reaches length.
            while (true) {
                if (ready == 0) {
                    int at = pos;
                    char[] source = chars;
                    while (true) {
                        char ch = chars[at];
                        int key;
                        switch (pos % 5) {
                            case 0: {
                                key = 112;
                                break;
                            }
                            case 1: {
                                key = 17;
                                break;
                            }
                            case 2: {
                                key = 94;
                                break;
                            }
                            case 3: {
                                key = 114;
                                break;
                            }
                            default: {
                                key = 7;
                                break;
                            }
                        }
                        chars[at] = (char) (key ^ ch);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                        chars = source;
                    }
                    chars = source;
                    ready = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0: {
                            target[index] = value;
                            encoded = "";
                            state = 1;
                            index = 2;
                            target = table;
                            continue outer;
                        }
                        case 1: {
                            target[index] = value;
                            index = 3;
                            encoded = "";
                            state = 2;
                            target = table;
                            continue outer;
                        }
                        case 2: {
                            target[index] = value;
                            index = 4;
                            encoded = "";
                            state = 3;
                            target = table;
                            continue outer;
                        }
                        case 3: {
                            target[index] = value;
                            index = 5;
                            encoded = "";
                            state = 4;
                            target = table;
                            continue outer;
                        }
                        case 4: {
                            target[index] = value;
                            index = 6;
                            encoded = "";
                            state = 5;
                            target = table;
                            continue outer;
                        }
                        case 5: {
                            target[index] = value;
                            encoded = "";
                            state = 6;
                            index = 7;
                            target = table;
                            continue outer;
                        }
                        case 6: {
                            target[index] = value;
                            index = 8;
                            encoded = "";
                            state = 7;
                            target = table;
                            continue outer;
                        }
                        case 7: {
                            target[index] = value;
                            index = 9;
                            encoded = "";
                            state = 8;
                            target = table;
                            continue outer;
                        }
                        case 8: {
                            target[index] = value;
                            index = 10;
                            encoded = "";
                            state = 9;
                            target = table;
                            continue outer;
                        }
                        case 9: {
                            target[index] = value;
                            index = 11;
                            encoded = "";
                            state = 10;
                            target = table;
                            continue outer;
                        }
                        case 10: {
                            target[index] = value;
                            index = 12;
                            encoded = "";
                            state = 11;
                            target = table;
                            continue outer;
                        }
                        case 11: {
                            target[index] = value;
                            index = 13;
                            encoded = "";
                            state = 12;
                            target = table;
                            continue outer;
                        }
                        case 12: {
                            target[index] = value;
                            index = 14;
                            encoded = "";
                            state = 13;
                            target = table;
                            continue outer;
                        }
                        case 13: {
                            target[index] = value;
                            index = 15;
                            encoded = "";
                            state = 14;
                            target = table;
                            continue outer;
                        }
                        case 14: {
                            target[index] = value;
                            index = 16;
                            encoded = "";
                            state = 15;
                            target = table;
                            continue outer;
                        }
                        case 15: {
                            target[index] = value;
                            encoded = "";
                            state = 16;
                            index = 17;
                            target = table;
                            continue outer;
                        }
                        case 16: {
                            target[index] = value;
                            index = 18;
                            encoded = "";
                            state = 17;
                            target = table;
                            continue outer;
                        }
                        case 17: {
                            target[index] = value;
                            index = 19;
                            encoded = "";
                            state = 18;
                            target = table;
                            continue outer;
                        }
                        case 18: {
                            target[index] = value;
                            STRINGS = table;
                            // The shared connection statics are created only in the last state,
                            // after all 20 slots of STRINGS are filled.
                            connectionId = new AtomicLong(0L);
                            closing = new AtomicBoolean(false);
                            break outer;
                        }
                        default: {
                            target[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                            target = table;
                            continue outer;
                        }
                    }
                }
                ready = 0;
            }
        }
    }
}
