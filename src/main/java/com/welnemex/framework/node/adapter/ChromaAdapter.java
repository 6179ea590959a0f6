package com.welnemex.framework.node.adapter;

import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.reading.VTRGBCReading;

/**
 * ChromaAdapter implements the base empty functionality of the ChromaListener
 * so that only the necessary methods need to be implemented in a derived class
 */
public class ChromaAdapter implements ChromaDevice.ChromaListener {
    /**
     * Each method is an empty no-op so subclasses override only what they need.
     */
    @Override
    public void onChromaTemperatureReading(ChromaDevice device, Float reading) {
    }

    @Override
    public void onChromaReadingReceived(ChromaModuleInfo device, VTRGBCReading reading) {
    }

    @Override
    public void onWhitePointCalComplete(ChromaDevice sensor, boolean result) {

    }
}
