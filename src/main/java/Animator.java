/**
 * 动画播放器：在一个 DataFile 的某个动作里每 tick 前进一格。新建时播放动作 0。
 */
public final class Animator {
	/**
	 * [0] 要画的帧（绝对帧号）[1] 当前动作 [2] 动作内的位置 [3] 本动作已播完的遍数
	 * [4] 本 tick 动作播完（单次播放到尾，或循环绕回一遍）时为 1，保持到下一 tick
	 */
	public int[] state = new int[5];

	// 选择动作；选的就是当前动作时不从头开始（调用方每帧都会设置，并等它播完）
	public void setAction(int action, DataFile data) {
		int[] frames = data.actions[action];
		if (action != state[1]) {
			state[1] = action;
			state[2] = 0;
			state[3] = 0;
			state[4] = 0;
		} else if (state[2] >= frames.length) {
			state[2] = 0;
		}
		state[0] = frames[state[2]];
	}

	/**
	 * 前进一个 tick。loops：播放遍数，1 播一遍后停在最后一帧（之后每 tick 都报播完），-1 循环。
	 * flag：调用方都传 false，未使用。
	 */
	public void nextFrame(DataFile data, int loops, boolean flag) {
		int[] frames = data.actions[state[1]];
		state[4] = 0;
		if (loops < 0 || state[3] < loops) {
			if (++state[2] >= frames.length) {
				state[3]++;
				state[4] = 1;
				state[2] = (loops < 0 || state[3] < loops) ? 0 : frames.length - 1;
			}
		} else {
			state[4] = 1;
			if (state[2] >= frames.length) {
				state[2] = frames.length - 1;
			}
		}
		state[0] = frames[state[2]];
	}
}
