package com.renreria.smartpad;

import static com.dorlaro.PadFixture.idle;

import com.dorlaro.stubs.pad.SmartPadStandIn;
import com.renreria.smartpad.callbacks.ConnectionCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** What the pad tests share: a log of callback calls and the connection of a client to the pad stand-in. */
abstract class PadTestBase {

    final List<String> log = new ArrayList<>();

    /** A callback of the given interface that logs each call as name[args] and answers true. */
    @SuppressWarnings("unchecked")
    <T> T rec(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals by identity, hashCode 0 and toString are answered here, so they never reach
            // the log.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "rec";
            }
            log.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
            // Boolean methods answer true and all others return null, so a callback method with
            // another primitive return type would throw NullPointerException.
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    List<String> calls(String prefix) {
        return log.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Connects the client: it scans for the address, hears the pad and opens the GATT link. */
    void connect(SmartPadClient client, SmartPadStandIn pad, String address) {
        client.setConnectionCallback(rec(ConnectionCallback.class));
        client.connect(address);
        idle();
        // The pad advertises only after connect, so the client's scan is already running to hear
        // it.
        pad.advertise();
        idle();
    }
}
