/*
 * Checks the pieces the app's settings rest on, without any screen. These are how DeviceCommand
 * lays out codes, types and payloads and reads them back, and how Filter encodes to bytes and
 * computes its magnitude response. They also cover whether every Preset field survives a write to
 * and a read from an in-memory Room database. Each test stands alone, and the database test builds
 * and closes its own database.
 */
package com.lanretra.klipsch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.arch.persistence.room.Room;

import com.lanretra.klipsch.data.local.Database;
import com.lanretra.klipsch.data.local.dao.Preset;
import com.lanretra.klipsch.data.local.dao.PresetRepository;
import com.lanretra.klipsch.data.local.filter.Filter;
import com.lanretra.klipsch.data.message.DeviceCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the settings jobs rest on: the message payloads, a filter's response, and each
 * DeviceData column's way into SQLite and back.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    @Test
    public void commandPayloadsAndReadings() {
        // An int payload is two bytes, high byte first, so 100 becomes {0, 100}; a string payload
        // is its raw bytes.
        assertArrayEquals(new byte[]{0, 100}, new DeviceCommand("0040", 1, 100).getPayload());
        assertArrayEquals(new byte[]{'S', 'u', 'b'}, new DeviceCommand("0024", 1, "Sub").getPayload());
        // A full message is the two code bytes, the type byte, then the payload, so 01D0 becomes
        // 0x01, 0xD0, 1, 'S'. The static toBytes instead writes an int as four bytes, low byte
        // first, so 0x1234 is {0x34, 0x12, 0, 0}.
        assertArrayEquals(new byte[]{0x01, (byte) 0xD0, 1, 'S'}, new DeviceCommand("01D0", 1, "S").toBytes());
        assertArrayEquals(new byte[]{(byte) 0x34, 0x12, 0, 0}, DeviceCommand.toBytes(0x1234));

        // Reading back, bytes 0 and 1 are the code, byte 2 is the type and the rest is the
        // payload; payload {0, 2, -12} gives subcommand 2 and value -12, so the signed byte stays
        // -12.
        DeviceCommand trim = DeviceCommand.fromBytes(new byte[]{0, 0x41, 1, 0, 2, -12});
        assertEquals("0041", trim.getCommandCode());
        assertEquals(2, trim.getSubCommand());
        assertEquals(-12, trim.getValue());
        // The extended value reads byte 200 as 200, not as the signed -56.
        assertEquals(200, DeviceCommand.fromBytes(new byte[]{0, 0x2A, 1, 1, (byte) 200, 0}).getExtendedValue());
        // With no payload the value reads as 0.
        assertEquals(0, new DeviceCommand("0022", 0).getValue());
        assertEquals("Sub", DeviceCommand.fromBytes(new byte[]{0, 0x24, 1, 'S', 'u', 'b'}).getText());
    }

    @Test
    public void filterPayloadIsBigEndianAndReadsBack() {
        Filter filter = new Filter(12, 9, 300, 2.75, -7.5, "dev");
        DeviceCommand sent = new DeviceCommand("0049", 1, filter);
        // A leading 0 comes first, then index 12 and type 9, then three 16-bit big-endian fields.
        // Frequency 300 is 0x012C, quality 2.75 × 100 = 275 is 0x0113, and gain -7.5 × 10 = -75 is
        // 0xFFB5 in two's complement.
        assertArrayEquals(new byte[]{0, 12, 9, 0x01, 0x2C, 0x01, 0x13, (byte) 0xFF, (byte) 0xB5}, sent.getPayload());

        Filter reply = DeviceCommand.fromBytes(sent.toBytes()).getFilter();
        assertEquals(12, reply.getIndex());
        assertEquals(9, reply.getType());
        assertEquals(300, reply.getFrequency());
        assertEquals(2.75, reply.getQuality(), 1e-9);
        assertEquals(-7.5, reply.getGain(), 1e-9);
    }

    @Test
    public void filterMagnitudeIsTheGainAtItsFrequencyAndFlatFarAway() {
        Filter boost = new Filter(2, 9, 100, 1.0, 6.0, null);
        // A 6 dB boost peaks at 10^(6/20), about 1.995, at its own 100 Hz, and is flat (1.0) at 0
        // Hz and far above.
        assertEquals(Math.pow(10, 6.0 / 20), boost.magnitudeAt(100), 1e-4);
        assertEquals(1.0, boost.magnitudeAt(0), 1e-6);
        assertEquals(1.0, boost.magnitudeAt(100000), 1e-3);
        Filter cut = new Filter(2, 9, 100, 2.0, -6.0, null);
        assertEquals(Math.pow(10, -6.0 / 20), cut.magnitudeAt(100), 1e-4);
        // 50 Hz and 200 Hz are an octave below and above 100 Hz, so a response symmetric on a log
        // scale gives the same magnitude at both.
        assertEquals(cut.magnitudeAt(50), cut.magnitudeAt(200), 1e-4);
    }

    @Test
    public void everyDeviceDataColumnComesBackIntoItsOwnField() {
        // The database is in memory and allows main-thread queries, so the DAO can be called
        // directly and nothing is left on disk.
        Database database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), Database.class)
                .allowMainThreadQueries().build();
        PresetRepository dao = database.deviceDao();
        Preset preset = new Preset("Den", "11:22:33:44:55:66", "model-uuid", "uid-1");
        // Nothing with this MAC address is found before the first write.
        assertNull(dao.findById(preset.getMacAddress()));
        dao.lastModified(preset);

        // Every number and text gets a different value, so a column read into the wrong field
        // shows as a mismatch.
        preset.setName("Renamed");
        preset.setLevel(3);
        preset.setInputType(4);
        preset.setMinValue(-5);
        preset.setMaxValue(-6);
        preset.setRank(-7);
        preset.setIndex(-8);
        preset.setPosition(9);
        preset.setMode(10);
        preset.setPriority(11);
        preset.setFlags(12);
        preset.setPowerMode(13);
        preset.setPowerThreshold(14);
        preset.setLedBrightness(15);
        preset.setRevision(16);
        preset.setLedOff(17);
        String[] texts = {"ip", "gw", "mask", "dns1", "dns2", "maker", "model", "fw", "hw", "serial"};
        preset.setUrl(texts[0]);
        preset.setNote(texts[1]);
        preset.setSource(texts[2]);
        preset.setTitle(texts[3]);
        preset.setSubtitle(texts[4]);
        preset.setAlias(texts[5]);
        preset.setTag(texts[6]);
        preset.setToken(texts[7]);
        preset.setHost(texts[8]);
        preset.setPath(texts[9]);
        // One flag at a time, so a flag read into another's field shows.
        boolean[][] flagSets = {{true, false, false, false, false, false, false},
                {false, true, false, false, false, false, false}, {false, false, true, false, false, false, false},
                {false, false, false, true, false, false, false}, {false, false, false, false, true, false, false},
                {false, false, false, false, false, true, false}, {false, false, false, false, false, false, true}};
        // Each pass inserts again under the same MAC address and reads it back; the non-flag
        // fields are checked on every pass too.
        for (boolean[] flags : flagSets) {
            preset.setAdvancedControl(flags[0]);
            preset.setDemoDevice(flags[1]);
            preset.setPeqEnabled(flags[2]);
            preset.setSelected(flags[3]);
            preset.setAutoEqEnabled(flags[4]);
            preset.setAutoEqCalibrated(flags[5]);
            preset.setLocked(flags[6]);
            dao.insert(preset);
            Preset back = dao.findById(preset.getMacAddress());
            assertArrayEquals(flags, new boolean[]{back.isAdvancedControl(), back.isDemoDevice(), back.isPeqEnabled(), back.isSelected(),
                    back.isAutoEqEnabled(), back.isAutoEqCalibrated(), back.isLocked()});
            assertArrayEquals(new String[]{"uid-1", "Renamed", "11:22:33:44:55:66", "model-uuid"},
                    new String[]{back.getId(), back.getName(), back.getMacAddress(), back.getModelUuid()});
            assertArrayEquals(new int[]{3, 4, -5, -6, -7, -8, 9, 10, 11, 12, 13, 14, 15, 16, 17},
                    new int[]{back.getLevel(), back.getInputType(), back.getMinValue(), back.getMaxValue(), back.getRank(),
                            back.getIndex(), back.getPosition(), back.getMode(), back.getPriority(), back.getFlags(),
                            back.getPowerMode(), back.getPowerThreshold(), back.getLedBrightness(), back.getRevision(), back.getLedOff()});
            assertArrayEquals(texts, new String[]{back.getUrl(), back.getNote(), back.getSource(), back.getTitle(),
                    back.getSubtitle(), back.getAlias(), back.getTag(), back.getToken(), back.getHost(), back.getPath()});
        }
        database.close();
    }
}
