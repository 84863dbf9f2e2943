// Stand-in for MicroEmulator's missing btspp: connection: it hands the MIDlet's
// Connector.open("btspp://...") on to BlueCove (JSR-82), which the emulator lacks.
package org.microemu.cldc.btspp;

import java.io.IOException;

public class Connection implements org.microemu.cldc.ClosedConnection {
    public javax.microedition.io.Connection open(String name) throws IOException {
        return com.intel.bluetooth.MicroeditionConnector.open(name);
    }
}
