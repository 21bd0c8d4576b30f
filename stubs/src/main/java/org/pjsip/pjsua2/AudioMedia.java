// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {
    final List<AudioMedia> sinks = new ArrayList<>();

    AudioMedia(String name) {
        super(name);
    }

    /**
     * The stand-in creates audio ports as AudioMedia already, so this is a checked cast.
     */
    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        if (sink == null) {
            throw new Exception("startTransmit: no sink");
        }
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
        Endpoint.log("conference: " + name + " -> " + sink.name);
    }
}
