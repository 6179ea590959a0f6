/*
 * Turns ChromaService replies into notifier events on the main looper. Each reply's bundle is
 * unpacked once for the module info, reading and colour set, and then the message code picks the
 * event. Code 0 attaches a ChromaDevice to the node named by the echoed serial and reports set-up
 * as complete. Code 2 fires the plain reading event before the match results, and codes 3 and 254
 * report failures. Any other code falls through to Handler's default handling.
 */
package com.welnemex.framework.chroma.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.VTRGBCReading;

import java.util.ArrayList;

/**
 * Takes the Chroma service's replies on the main thread and hands them to the notifier: a set-up
 * module becomes the node's ChromaDevice, readings, matches and vendor look-ups go to the listeners.
 */
public class InternalChromaResponseHandler extends Handler {

    public InternalChromaResponseHandler() {
        // Because the handler runs on the main looper, listeners are called on the UI thread for
        // every code.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // This must be set before any getParcelable call so that this library's classes can be
        // unmarshalled.
        data.setClassLoader(InternalChromaResponseHandler.class.getClassLoader());
        // These are read for every code, and any field the reply lacks is null.
        ChromaModuleInfo info = data.getParcelable(ChromaModuleInfo.class.getName());
        VTRGBCReading reading = data.getParcelable(VTRGBCReading.class.getName());
        ColorSet colorSet = data.getParcelable(ColorSet.class.getName());
        switch (msg.what) {
            case 0: {
                NodeDevice node = AndroidNodeDevice.getManager().findFromAddress(data.getString("com.welnemex.node.bundle.nodeserial"));
                // Only a known node that already reports a Chroma module gets the device.
                // Otherwise the reply is dropped and no event is fired.
                if (node != null && node.findSensor(NodeEnums.ModuleType.CHROMA) != null) {
                    ChromaDevice chroma = new ChromaDevice(node, info);
                    // The ChromaDevice is stored at the port it reports as connected, replacing
                    // whatever sensor was there.
                    node.setSensor(chroma.getConnectedPort(), chroma);
                    DefaultNotifier.instance().dispatchOnInitCommunicationCompleted(node);
                }
                break;
            }
            case 1:
                DefaultNotifier.instance().dispatchDidChromaReadingReceived(info, reading);
                break;
            case 2: {
                ArrayList<ChromaMatchColor> matches = data.getParcelableArrayList(ChromaMatchColor.class.getName());
                // Listeners get the reading first and then the matches for it.
                DefaultNotifier.instance().dispatchDidChromaReadingReceived(info, reading);
                DefaultNotifier.instance().dispatchChromaMatchResults(info, reading, matches);
                break;
            }
            case 3:
                // colorSet names the set for which the service found no table.
                DefaultNotifier.instance().dispatchChromaMatchFailure(info, colorSet);
                break;
            case 253: {
                ChromaMatchVendor vendor = data.getParcelable(ChromaMatchVendor.class.getName());
                ArrayList<ColorSet> colorSets = data.getParcelableArrayList(ColorSet.class.getName());
                DefaultNotifier.instance().dispatchChromaMatchVendorInfomationFound(vendor, colorSets);
                break;
            }
            // Covers both a failed vendor look-up and a failed notification registration. For a
            // registration, the vendor code carries the colour-set code.
            case 254:
                DefaultNotifier.instance().dispatchChromaMatchVendorRegistrationFailure(
                        data.getString("com.welnemex.chroma.bundle.vendorcode"), data.getString("Reason"));
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
