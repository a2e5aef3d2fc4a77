/*
 * Picks new video encoder settings when a stream's bitrate is stepped down or up. Each resolution
 * class has a table of levels sorted by rising bitrate, plus a second table used when chipType is
 * 1, and each row holds bitrate, frame rate and the two I-frame values. reduce walks a table from
 * the top down to the highest level strictly below the current bitrate. improve raises the bitrate
 * by a step and takes the other values from the highest level at or below the new bitrate. Both
 * keep channel, stream and Cbr from the given parameter.
 */
package com.velrevia.content;

import com.velrevia.content.VelreViaDefines.HI_P2P_S_VIDEO_PARAM;

public class VelreViaQoSParam {
	
	/**
	 * Each count equals the row count of both tables for its class, so the loops in reduce and
	 * improve start at the last row and stay in bounds.
	 */
	public static final int LEVEL_COUNT_1080P = 16;
	public static final int LEVEL_COUNT_720P = 18;
	public static final int LEVEL_COUNT_VGA = 19;
	
	/**
	 * int[0] : u32BitRate<br>
	 * int[1] : u32FrameRate<br>
	 * int[2] : u32MinIFrame<br>
	 * int[3] : u32MaxIFrame<br>
	 */
	public static final int[][] video_param_vga = {
		{32, 2, 4, 4}, {64, 4, 3, 8}, {96, 6, 2, 12}, {128, 7, 2, 14}, {160, 8, 2, 16}, {192, 9, 1, 18}, {224, 10, 1, 20},
		{256, 11, 1, 22}, {288, 12, 1, 24}, {320, 13, 1, 26}, {352, 14, 1, 28}, {384, 15, 1, 30}, {416, 16, 1, 32},
		{448, 17, 1, 34}, {480, 18, 1, 36}, {512, 20, 1, 40}, {768, 20, 1, 40}, {1024, 25, 1, 50}, {1536, 25, 1, 50}
	};
	
	/**
	 * Same 19 rows and column order as video_param_vga, used instead of it when chipType is 1.
	 */
	public static final int[][] video_param_vga_goke = {
		{32, 4, 4, 8}, {64, 4, 3, 8}, {96, 6, 2, 12}, {128, 6, 2, 12}, {160, 6, 2, 12}, {192, 10, 1, 20}, {224, 10, 1, 20},
		{256, 10, 1, 20}, {288, 12, 1, 24}, {320, 13, 1, 26}, {352, 14, 1, 28}, {384, 15, 1, 30}, {416, 15, 1, 32},
		{448, 20, 1, 40}, {480, 20, 1, 40}, {512, 20, 1, 40}, {768, 20, 1, 40}, {1024, 25, 1, 50}, {1536, 25, 1, 50}
	};
	
	/**
	 * int[0] : u32BitRate<br>
	 * int[1] : u32FrameRate<br>
	 * int[2] : u32MinIFrame<br>
	 * int[3] : u32MaxIFrame<br>
	 */
	public static final int[][] video_param_720p = {
		{64, 2, 4, 4}, {96, 3, 3, 6}, {128, 4, 3, 8}, {192, 4, 2, 8}, {256, 5, 2, 10}, {320, 6, 2, 12}, {384, 6, 2, 12},
		{448, 7, 2, 14}, {512, 8, 2, 16}, {640, 9, 2, 18}, {768, 10, 1, 20}, {896, 12, 1, 24}, {1024, 15, 1, 30},
		{1152, 16, 1, 32}, {1280, 17, 1, 34}, {1408, 18, 1, 36}, {1536, 20, 1, 40}, {2048, 25, 1, 50}
	};
	
	/**
	 * int[0] : u32BitRate<br>
	 * int[1] : u32FrameRate<br>
	 * int[2] : u32MinIFrame<br>
	 * int[3] : u32MaxIFrame<br>
	 */
	public static final int[][] video_param_720p_goke = {
		{64, 4, 4, 8}, {96, 4, 3, 8}, {128, 4, 3, 8}, {192, 4, 2, 8}, {256, 5, 2, 10}, {320, 6, 2, 12}, {384, 6, 2, 12},
		{448, 6, 2, 12}, {512, 10, 2, 20}, {640, 10, 2, 20}, {768, 10, 1, 20}, {896, 12, 1, 24}, {1024, 15, 1, 30},
		{1152, 15, 1, 30}, {1280, 15, 1, 30}, {1408, 20, 1, 40}, {1536, 20, 1, 40}, {2048, 25, 1, 50}
	};
	
	/**
	 * int[0] : u32BitRate<br>
	 * int[1] : u32FrameRate<br>
	 * int[2] : u32MinIFrame<br>
	 * int[3] : u32MaxIFrame<br>
	 */
	public static final int[][] video_param_1080p = {
		{64, 2, 4, 4}, {128, 4, 3, 8}, {192, 4, 3, 8}, {256, 4, 3, 8}, {384, 4, 3, 8}, {512, 4, 1, 8}, {640, 5, 1, 10},
		{768, 5, 1, 10}, {896, 6, 1, 12}, {1024, 8, 1, 16}, {1280, 9, 1, 18}, {1536, 10, 1, 20}, {1664, 11, 1, 22},
		{1792, 12, 1, 24}, {1920, 13, 1, 26}, {2048, 15, 1, 30}
	};
	
	/**
	 * int[0] : u32BitRate<br>
	 * int[1] : u32FrameRate<br>
	 * int[2] : u32MinIFrame<br>
	 * int[3] : u32MaxIFrame<br>
	 */
	public static final int[][] video_param_1080p_goke = {
		{64, 4, 4, 8}, {128, 4, 3, 8}, {192, 4, 3, 8}, {256, 4, 3, 8}, {384, 4, 3, 8}, {512, 4, 1, 8}, {640, 5, 1, 10},
		{768, 5, 1, 10}, {896, 6, 1, 12}, {1024, 10, 1, 20}, {1280, 10, 1, 20}, {1536, 10, 1, 20}, {1664, 10, 1, 20},
		{1792, 14, 1, 28}, {1920, 14, 1, 28}, {2048, 20, 1, 40}
	};
	
	/**
	 * 裁剪
	 * @param cur_level 当前级别
	 * @param pre_level 历史级别
	 * @param type 类型
	 */
	public static VelreViaDefines.HI_P2P_S_VIDEO_PARAM reduce(HI_P2P_S_VIDEO_PARAM param, int cur_level, int pre_level, int type, int chipType) {
		if (param == null) return null;
		HI_P2P_S_VIDEO_PARAM video_param = null;
		int count = 0;
		// type picks the resolution class: up to 352 uses the VGA tables, 353 to 960 the 720p
		// tables, and above 960 the 1080p tables; the loop repeats the same split to pick each
		// row.
		if (type <= 352) {
			count = LEVEL_COUNT_VGA;
		} else if (type > 352 && type <= 960) {
			count = LEVEL_COUNT_720P;
		} else if (type > 960) {
			count = LEVEL_COUNT_1080P;
		} else {
			return null;
		}
		int[] video_param_arr = null;
		// Scanning from the highest row down, the first row whose bitrate is strictly below the
		// current one wins, so a bitrate equal to a row's value skips that row. Example: 720p,
		// chipType 0, bitrate 300: rows 2048 down to 320 are skipped, and row {256, 5, 2, 10}
		// gives bitrate 256 and frame rate 5.
		for (int i = count - 1; i >= 0; i--) {
			if (type <= 352) {
				if (1 == chipType) {
					video_param_arr = video_param_vga_goke[i];
				} else {
					video_param_arr = video_param_vga[i];
				}
			} else if (type > 352 && type <= 960) {
				if (1 == chipType) {
					video_param_arr = video_param_720p_goke[i];
				} else {
					video_param_arr = video_param_720p[i];
				}
			} else if (type > 960) {
				if (1 == chipType) {
					video_param_arr = video_param_1080p_goke[i];
				} else {
					video_param_arr = video_param_1080p[i];
				}
			} else {
				return null;
			}
			
			if (param.u32BitRate <= video_param_arr[0]) {
				continue;
			} else {
				video_param = new HI_P2P_S_VIDEO_PARAM(param.u32Channel, param.u32Stream, param.u32Cbr, video_param_arr[1], video_param_arr[0], video_param_arr[2], video_param_arr[3]);
				break;
			}
		}
		if (null == video_param) {
			// no level below the current bitrate: fall back to the lowest level
			video_param = new HI_P2P_S_VIDEO_PARAM(param.u32Channel, param.u32Stream, param.u32Cbr, video_param_arr[1], video_param_arr[0], video_param_arr[2], video_param_arr[3]);
		}
		// Never null for a non-null param, because either the loop or the fallback builds a value.
		return video_param;
	}
	
	public static HI_P2P_S_VIDEO_PARAM improve(HI_P2P_S_VIDEO_PARAM param, int cur_level, int type, int chipType, boolean isDoublePush) {
		if (param == null) return null;
		int bit = param.u32BitRate;
		// The step is 32 up to 512, 64 from 513 to 1024, and 128 above 1024, and the result is
		// then capped at 2048. Example: 1000 becomes 1064, and 2000 becomes 2048.
		int step = 32;
		if (param.u32BitRate > 1024) {
			step = 128;
		} else if (param.u32BitRate > 512 && param.u32BitRate <= 1024) {
			step = 64;
		} else if (param.u32BitRate > 256 && param.u32BitRate <= 512) {
			step = 32;
		} else if (param.u32BitRate <= 256) {
			step = 32;
		}
		bit += step;
		if (bit > 2048) {
			bit = 2048;
		}
		HI_P2P_S_VIDEO_PARAM video_param = null;
		int count = 0;
		if (type <= 352) {
			count = LEVEL_COUNT_VGA;
		} else if (type > 352 && type <= 960) {
			count = LEVEL_COUNT_720P;
		} else if (type > 960) {
			count = LEVEL_COUNT_1080P;
		} else {
			return null;
		}
		// The highest row whose bitrate is at or below bit supplies the frame rate and I-frame
		// values, but bit itself becomes the new bitrate, not the row's value. Example: 1080p,
		// chipType 0, bitrate 600: the step of 64 gives 664, row {640, 5, 1, 10} matches, and the
		// result has bitrate 664 and frame rate 5.
		for (int i = count - 1; i >= 0; i--) {
			int[] video_param_arr = null;
			if (type <= 352) {
				if (1 == chipType) {
					video_param_arr = video_param_vga_goke[i];
				} else {
					video_param_arr = video_param_vga[i];
				}
			} else if (type > 352 && type <= 960) {
				if (1 == chipType) {
					video_param_arr = video_param_720p_goke[i];
				} else {
					video_param_arr = video_param_720p[i];
				}
			} else if (type > 960) {
				if (1 == chipType) {
					video_param_arr = video_param_1080p_goke[i];
				} else {
					video_param_arr = video_param_1080p[i];
				}
			} else {
				return null;
			}
			
			if (bit < video_param_arr[0]) {
				continue;
			} else {
				// At cur_level 1, or at cur_level 0 or 1 when isDoublePush is set, a raise past
				// 256 returns null rather than a capped value.
				if (cur_level == 1 && (bit > 256)) {
					return null;
				}
				if (isDoublePush && (cur_level == 1 || cur_level == 0) && (bit > 256)) {
					return null;
				}
				video_param = new HI_P2P_S_VIDEO_PARAM(param.u32Channel, param.u32Stream, param.u32Cbr, video_param_arr[1], bit, video_param_arr[2], video_param_arr[3]);
				break;
			}
		}
		// The result is also null when bit is below the table's lowest row. For example, a 720p
		// bitrate of 0 gives a bit of 32, which is under that table's floor of 64.
		if (null == video_param) return null;
		return video_param;
	}
}
