package com.huaban.deskspirit;

/**
 * Movement modes of the desktop sprite.
 */
public enum SpriterActionType {
	
	ACTION_WALK_VERTICAL, // 水平位移
	ACTION_WALK_UPDOWN, // 上下摇摆
	ACTION_IDLE //站立
}
