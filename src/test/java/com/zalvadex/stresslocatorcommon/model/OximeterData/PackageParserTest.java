/*
 * Checks how PackageParser reads BCI packets of five bytes. Each packet sets the pulse rate and
 * SpO2 returned by getOxiParams, and its second byte is passed to onSpO2WaveChanged. A second test
 * checks that a running DataParser cuts one packet from the bytes it is given and none from bytes
 * added after stop().
 */
package com.zalvadex.stresslocatorcommon.model.OximeterData;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageParserTest {

    @Test
    public void bciPacketGivesWavePulseAndSpo2() {
        final List<Long> waves = new ArrayList<>();
        final PackageParser parser = new PackageParser(new PackageParser.OnDataChangeListener() {
            @Override
            public void onSpO2ParamsChanged() {
            }

            @Override
            public void onSpO2WaveChanged(long wave) {
                waves.add(wave);
            }
        });
        // The DataParser is only handed to parseAuto below, and its packet listener is null.
        DataParser dataParser = new DataParser(DataParser.Protocol.BCI, null);

        parser.parseAuto(dataParser, new int[]{0x85, 50, 0x00, 75, 97});
        assertEquals(75, parser.getOxiParams().getPulseRate());
        assertEquals(97, parser.getOxiParams().getSpo2());

        // bit 6 of the third byte is bit 7 of the pulse rate: 0x10 | 0x80 = 144
        parser.parse(new int[]{0x85, 90, 0x40, 0x10, 95});
        assertEquals(144, parser.getOxiParams().getPulseRate());
        assertEquals(95, parser.getOxiParams().getSpo2());
        // Neither packet yields an RR interval, so rrInterval stays 0.
        assertEquals(0, parser.getOxiParams().rrInterval);
        // The listener gets one wave value per packet, in order: 50 and 90, the second byte of
        // each packet.
        assertEquals("[50, 90]", waves.toString());
    }

    /** A stopped parser's thread ends, so bytes that come later are not cut into packets. */
    @Test
    public void stoppedDataParserTakesNoMoreBytes() throws Exception {
        final List<int[]> packets = new ArrayList<>();
        DataParser dataParser = new DataParser(DataParser.Protocol.BCI, packets::add);
        dataParser.start();
        dataParser.add(new byte[]{(byte) 0x85, 50, 0, 75, 97});
        // The first sleep gives the parser's thread time to cut the first packet before stop().
        // The last sleep gives a still-running thread time to cut the second packet, so a count of
        // 1 shows that none was cut.
        Thread.sleep(200);
        dataParser.stop();
        Thread.sleep(200);
        dataParser.add(new byte[]{(byte) 0x85, 60, 0, 75, 97});
        Thread.sleep(200);
        assertEquals(1, packets.size());
    }
}
