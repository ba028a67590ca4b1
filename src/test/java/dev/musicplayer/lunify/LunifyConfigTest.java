package dev.musicplayer.lunify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LunifyConfigTest {

    @Test
    void settingsSurviveReload() {
        LunifyConfig c = LunifyConfig.get();
        c.radioMode = true;
        c.autoFollow = false;
        c.save();
        LunifyConfig back = LunifyConfig.load();
        assertEquals(true, back.radioMode);
        assertEquals(false, back.autoFollow);
    }
}
