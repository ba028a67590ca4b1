package dev.musicplayer.lunify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LunifyConfigTest {

    @Test
    void settingsSurviveReload() {
        LunifyConfig live = LunifyConfig.get();
        try {
            LunifyConfig c = new LunifyConfig(); // the shared instance stays untouched
            c.radioMode = true;
            c.autoFollow = false;
            c.save();
            LunifyConfig back = LunifyConfig.load();
            assertEquals(true, back.radioMode);
            assertEquals(false, back.autoFollow);
        } finally {
            live.save();
        }
    }
}
