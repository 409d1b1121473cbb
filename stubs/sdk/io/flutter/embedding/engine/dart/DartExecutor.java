// Stand-in for the Flutter embedding's DartExecutor (io.flutter, a host that can't be had here), the engine's
// messenger. With no Dart VM, it is also the one entry through which the start and the tests play the Dart
// side: callFromDart delivers Dart's calls to the app on the main looper, and every message the app sends to
// Dart (a reply to one of those calls, or the app's own invokeMethod) is kept in order and handed to a listener.
// Like the real engine, it refuses messages to Dart off the main thread, a second reply to one call, and values
// the standard message codec can't carry, and answers a call whose handler throws with the error "error". The app's
// own calls get no answer (there is no Dart code).
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** Kinds of messages to Dart: the three replies, and the app's own call. */
    public static final String SUCCESS = "success", ERROR = "error", NOT_IMPLEMENTED = "notImplemented",
            INVOKE = "invoke";

    /** One message the app sent to Dart. */
    public static final class ToDart {
        public final String channel;
        /** The method Dart called (for a reply) or the app calls (for INVOKE). */
        public final String method;
        public final String kind;
        /** The reply's value, the error's details, or the arguments of the app's call. */
        public final Object value;
        public final String errorCode;
        public final String errorMessage;

        ToDart(String channel, String method, String kind, Object value, String errorCode, String errorMessage) {
            this.channel = channel;
            this.method = method;
            this.kind = kind;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return kind + " " + method + (ERROR.equals(kind) ? " " + errorCode + " " + errorMessage : "")
                    + (value == null ? "" : " " + value);
        }
    }

    public interface Listener {
        void onToDart(ToDart message);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<ToDart> toDart = new CopyOnWriteArrayList<>();
    private volatile Listener listener;

    /** Dart calls method on channel with arguments; the app gets the call on the main looper. */
    public void callFromDart(String channel, String method, Object arguments) {
        Object decoded = encode(arguments);
        new Handler(Looper.getMainLooper()).post(() -> {
            Reply reply = new Reply(channel, method);
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, decoded), reply);
            } catch (RuntimeException e) {
                if (reply.done) {
                    throw e;
                }
                reply.error("error", e.getMessage(), null);
            }
        });
    }

    /** Every message the app has sent to Dart so far, oldest first. */
    public List<ToDart> getToDart() {
        return new ArrayList<>(toDart);
    }

    /** The latest message to Dart for method (a reply to Dart's call of it, or the app's call of it), or null. */
    public ToDart lastToDart(String method) {
        for (int i = toDart.size() - 1; i >= 0; i--) {
            if (toDart.get(i).method.equals(method)) {
                return toDart.get(i);
            }
        }
        return null;
    }

    /** Hears each message to Dart as it is sent. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        send(new ToDart(channel, method, INVOKE, encode(arguments), null, null));
    }

    private void send(ToDart message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("A message to Dart must be sent on the main thread, not on "
                    + Thread.currentThread().getName());
        }
        toDart.add(message);
        Listener l = listener;
        if (l != null) {
            l.onToDart(message);
        }
    }

    /** A copy of value as the standard message codec carries it; a value it can't carry is refused. */
    private static Object encode(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof BigInteger || value instanceof String
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof double[] || value instanceof float[]) {
            return value;
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(encode(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(encode(entry.getKey()), encode(entry.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("The message codec can't carry " + value.getClass() + ": " + value);
    }

    /** The answer to one of Dart's calls. */
    private class Reply implements MethodChannel.Result {
        private final String channel;
        private final String method;
        private boolean done;

        Reply(String channel, String method) {
            this.channel = channel;
            this.method = method;
        }

        private void reply(String kind, Object value, String errorCode, String errorMessage) {
            if (done) {
                throw new IllegalStateException("This call has its answer already");
            }
            ToDart message = new ToDart(channel, method, kind, encode(value), errorCode, errorMessage);
            send(message);
            done = true;
        }

        @Override
        public void success(Object result) {
            reply(SUCCESS, result, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply(ERROR, errorDetails, errorCode, errorMessage);
        }

        @Override
        public void notImplemented() {
            reply(NOT_IMPLEMENTED, null, null, null);
        }
    }
}
