/*
 * Checks VelreViaQoSParam's bitrate stepping for video stream parameters. at builds a parameter
 * set with fixed channel, stream and cbr and a chosen bitrate. is compares all seven fields at
 * once, so each case checks the new bitrate together with the frame rate and I-frame range chosen
 * with it. reduce and improve take the frame size and chip as table keys. Null input, or no
 * possible step, gives null.
 */
package com.velrevia.content;

import com.velrevia.content.VelreViaDefines.HI_P2P_S_VIDEO_PARAM;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class QoSParamTest {
    /**
     * These are the frame sizes used as keys; VGA+1 and P720+1 check where one size band ends.
     */
    static final int VGA = 352, P720 = 960, P1080 = 1080;

    static HI_P2P_S_VIDEO_PARAM at(int bitRate) {
        // Only the bitrate varies; the frame rate of 10 and the I-frame range of 1 to 20 are
        // replaced by whichever level is chosen.
        return new HI_P2P_S_VIDEO_PARAM(1, 2, 3, 10, bitRate, 1, 20);
    }

    // channel, stream, cbr, frame rate, bitrate, min and max I-frame
    static void is(HI_P2P_S_VIDEO_PARAM p, int... expected) {
        assertArrayEquals(expected, new int[]{p.u32Channel, p.u32Stream, p.u32Cbr, p.u32FrameRate, p.u32BitRate,
                p.u32MinIFrame, p.u32MaxIFrame});
    }

    static HI_P2P_S_VIDEO_PARAM reduce(int bitRate, int size, int chip) {
        return VelreViaQoSParam.reduce(at(bitRate), 0, 0, size, chip);
    }

    static HI_P2P_S_VIDEO_PARAM improve(int bitRate, int size, int chip) {
        return VelreViaQoSParam.improve(at(bitRate), 2, size, chip, false);
    }

    @Test
    public void reduceTakesTheNextLowerLevelOfTheSizeAndChipTable() {
        is(reduce(160, VGA, 0), 1, 2, 3, 7, 128, 2, 14);
        is(reduce(160, VGA, 1), 1, 2, 3, 6, 128, 2, 12);
        // One above VGA already uses the next size's levels, so 1280 drops to 1152 with 16 fps.
        is(reduce(1280, VGA + 1, 0), 1, 2, 3, 16, 1152, 1, 32);
        is(reduce(1280, P720, 1), 1, 2, 3, 15, 1152, 1, 30);
        is(reduce(1280, P720 + 1, 0), 1, 2, 3, 8, 1024, 1, 16);
        is(reduce(1280, P1080, 1), 1, 2, 3, 10, 1024, 1, 20);
        // 300 falls between levels, and the result is the level below it, 288.
        is(reduce(300, VGA, 0), 1, 2, 3, 12, 288, 1, 24);
        // at or below the lowest level it stays there
        is(reduce(32, VGA, 1), 1, 2, 3, 4, 32, 4, 8);
        is(reduce(10, P1080, 0), 1, 2, 3, 2, 64, 4, 4);
        assertNull(VelreViaQoSParam.reduce(null, 0, 0, VGA, 0));
    }

    @Test
    public void improveStepsTheBitrateAndTakesTheLevelAtOrBelowIt() {
        // 100 steps up by 32 to 132; the frame rate and I-frame range come from the highest level
        // not above 132.
        is(improve(100, VGA, 0), 1, 2, 3, 7, 132, 2, 14);
        is(improve(100, VGA, 1), 1, 2, 3, 6, 132, 2, 12);
        is(improve(600, P720, 0), 1, 2, 3, 9, 664, 2, 18);
        is(improve(600, P720, 1), 1, 2, 3, 10, 664, 2, 20);
        is(improve(1100, P1080, 0), 1, 2, 3, 8, 1228, 1, 16);
        is(improve(1100, P1080, 1), 1, 2, 3, 10, 1228, 1, 20);
        // steps of 32 up to 512, 64 up to 1024, then 128, at most 2048
        is(improve(512, P720, 0), 1, 2, 3, 8, 544, 2, 16);
        // 513 is past 512, so the step is 64, giving 513 + 64 = 577.
        is(improve(513, P720, 0), 1, 2, 3, 8, 577, 2, 16);
        is(improve(1024, P720, 0), 1, 2, 3, 15, 1088, 1, 30);
        is(improve(1025, P720, 0), 1, 2, 3, 16, 1153, 1, 32);
        // 2000 + 128 would be 2128, so the result is capped at 2048.
        is(improve(2000, P1080, 0), 1, 2, 3, 15, 2048, 1, 30);
        // nothing below the lowest level
        assertNull(improve(0, P720, 0));
        assertNull(VelreViaQoSParam.improve(null, 2, VGA, 0, false));
    }

    @Test
    public void improveHoldsTheLowLevelsAt256() {
        // With second argument 1, 200 steps to 232 and is allowed; 240 would step to 272, past
        // 256, so it gives null.
        is(VelreViaQoSParam.improve(at(200), 1, VGA, 0, false), 1, 2, 3, 10, 232, 1, 20);
        assertNull(VelreViaQoSParam.improve(at(240), 1, VGA, 0, false));
        // With argument 0, 300 steps to 332 only while the last flag is false. With the flag true,
        // only argument 2 still allows the step.
        is(VelreViaQoSParam.improve(at(300), 0, VGA, 0, false), 1, 2, 3, 13, 332, 1, 26);
        assertNull(VelreViaQoSParam.improve(at(300), 0, VGA, 0, true));
        assertNull(VelreViaQoSParam.improve(at(300), 1, VGA, 0, true));
        is(VelreViaQoSParam.improve(at(300), 2, VGA, 0, true), 1, 2, 3, 13, 332, 1, 26);
    }
}
