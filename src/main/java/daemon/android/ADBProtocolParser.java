/*
 * Generic base for adb protocol parsers over a raw request type R, a state S and a reply message
 * type M: parse chooses the policy for a request, and ADBRequestPolicy sends a request to one of
 * four handlers according to its target.
 */
package daemon.android;

import java.util.Iterator;

/**
 * Picks the policy that answers a raw request.
 */
public abstract class ADBProtocolParser<R, S, M> {

    public abstract ADBPolicy<R, S, M> parse(R raw);

    /**
     * A request aimed at a device set by its prefix: host-usb:, host-local:, host-serial: or host:.
     */
    public abstract class ADBRequestPolicy implements ADBPolicy<R, S, M> {

        protected abstract boolean isToDevice(R raw);

        protected abstract boolean isToEmulator(R raw);

        protected abstract boolean isToSerial(R raw);

        protected abstract boolean isToAny(R raw);

        protected abstract Iterator<M> toDevice(R raw, S state);

        protected abstract Iterator<M> toEmulator(R raw, S state);

        protected abstract Iterator<M> toSerial(R raw, S state);

        protected abstract Iterator<M> toAny(R raw, S state);

        @Override
        public Iterator<M> execute(R raw, S state) {
            // The checks run in order and the first match wins, so a request that matches more
            // than one kind goes to the earliest: device, then emulator, then serial, then any.
            if (isToDevice(raw)) {
                return toDevice(raw, state);
            } else if (isToEmulator(raw)) {
                return toEmulator(raw, state);
            } else if (isToSerial(raw)) {
                return toSerial(raw, state);
            } else if (isToAny(raw)) {
                return toAny(raw, state);
            }
            // A request that matches none of the four is rejected, with its text in the message.
            throw new IllegalArgumentException("Request has no known target: " + raw);
        }
    }
}
