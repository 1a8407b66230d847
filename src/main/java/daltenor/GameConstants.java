/*
 * Constants that classes get by implementing this interface, as Cursor, MainCanvas and TrackTile
 * do. They cover board layout, game state, cell kind and mode numbers, command and key codes, and
 * the help and credit text. Layout values combine as pixel = ORIGIN + index * CELL_SIZE, so column
 * 3 lies 60 pixels right of ORIGIN_X. Most values are bytes, so each must fit in -128..127. Values
 * that cannot fit are declared short.
 */
package daltenor;

/**
 这里记录了大部分游戏常量。
 */

public interface GameConstants {
    /**
     * Lowest byte value; Cursor stores it in col and row when placed by pixel position, and
     * MainCanvas keeps it in pendingKey while no key is pending.
     */
    static final byte UNSET = -128;
    // L A Y O U T

    static final byte MARGIN_X = 7;
    static final byte MARGIN_Y = 7;

    static final byte CELL_SIZE = 20;
    // 7 x 6 个格子的棋盘在屏幕上居中
    static final byte ORIGIN_X = (byte)( ( MainCanvas.screenWidth - CELL_SIZE * 7 ) >> 1 );
    /**
     * Centres the 6 board rows the same way. On a 320-pixel-high screen this gives (320 - 120) >>
     * 1 = 100.
     */
    static final byte ORIGIN_Y = (byte)( ( MainCanvas.screenHeight - CELL_SIZE * 6 ) >> 1 );
    static final byte CELL_PADDING = 20;

    /**
     * PANEL_WIDTH (160) and BOARD_HEIGHT (163) exceed the byte maximum of 127, so they are shorts.
     */
    static final short PANEL_WIDTH = 160;
    static final byte PANEL_HEIGHT = 23;
    static final short BOARD_HEIGHT = 163;

    /**
     * Game states are numbered 0 to 5, and each has its own value.
     */
    static final byte STATE_IDLE  = 0;
    static final byte STATE_INIT  = 1;
    static final byte STATE_RUN   = 2;
    static final byte STATE_PAUSE = 3;
    static final byte STATE_OVER  = 4;
    static final byte STATE_WIN   = 5;

	/**
	 * These match TrackTile.kind: tiles built with a paths value get 0 and the others get 1.
	 * NO_INDEX is -1, below any array index.
	 */
	static final byte KIND_EMPTY = 0;
	static final byte KIND_TRACK = 1;
	static final byte NO_INDEX = -1;

	static final byte MODE_NONE = 0;
    static final byte MODE_RACE = 1;
	static final byte MODE_FUN  = 2;

    static final byte CMD_PLACE = 3;
    static final byte CMD_MOVE = 4;
    static final byte CMD_REMOVE = 5;
    static final byte CMD_BLAST = 6;
    static final byte CMD_CANCEL = 7;
    static final byte CMD_MENU = 8;
    static final byte CMD_NEXT = 9;
    static final byte CMD_PREV = 10;
    static final byte CMD_HELP = 11;

    /**
     * Negative values are the direction, centre and soft key codes; number keys use their
     * character codes, e.g. '5' is 53.
     */
    static final byte KEY_UP  = -1;
    static final byte KEY_DOWN = -2;
    static final byte KEY_LEFT = -3;
    static final byte KEY_RIGHT  = -4;
    static final byte KEY_SOFT_LEFT  = -6;
    static final byte KEY_CENTRE = -5;
    static final byte KEY_SOFT_RIGHT = -7;
    /**
     * Number keys use their character codes, 48 for '0' through 57 for '9'. These cannot clash
     * with the negative direction and soft keys.
     */
    static final byte KEY_NUM0  = '0';
    static final byte KEY_NUM1   = '1';
    static final byte KEY_NUM2  = '2';
    static final byte KEY_NUM3  = '3';
    static final byte KEY_NUM4  = '4';
    static final byte KEY_NUM5  = '5';
    static final byte KEY_NUM6  = '6';
    static final byte KEY_NUM7  = '7';
    static final byte KEY_NUM8  = '8';
    static final byte KEY_NUM9   = '9';
        /**
         * One string per screen line, in reading order. The text covers the story, the controls
         * for each cursor area, item effects and the two modes.
         */
        static final String[] helpText = {
            "突如其来的灾难使一些生活",
            "在偏远山区的人饱受煎熬，",
            "为了能让救灾物资尽快运到",
            "你必须尽快建设一条通往那",
            "里的铁路。",
            "操作方法：",
			"光标在上方区域时",
			"右键或9键右移动光标",
			"左键或7键左移动光标",
			"数字键1或3选择轨道",
			"光标在下方区域时",
			"上键或5键向上移光标",
			"下键或8键向下移光标",
			"右键或9键右移动光标",
			"左键或7键左移动光标",
			"1键或3键放下铁轨",
			"2键炸毁铁轨",
			"6键或4键取消选择",
                        "获得物品后不仅有增加分数",
                        "的奖励，还可以使火车停止",
                        "一段时间。",
                        "游戏有两种模式：",
                        "竞技模式：",
                        "本次游戏过程中任务失败重",
                        "新开始。",
                        "娱乐模式：",
                        "本次游戏过程中任务失败后,",
                        "再开始可继续上次没完成的" ,
                        "任务，但是不会将得分记录",
                        "在高分排行里面。",
                        "进入娱乐（竞技）模式后，",
                        "不能通过系统设置切换到竞",
			"技（娱乐）模式，如果要切",
			"换到竞技（娱乐）模式，只",
			"能退出当前游戏模式，重新",
			"进入游戏，没开始游戏前进",
			"入主菜单，在系统设置里更",
			"改相应模式，但本次的分数",
			"过关情况将清空。"
    };
        /**
         * One string per credit line. Lines that start with a space are indented under the label
         * line above them.
         */
        static final String[] creditText = {
            "游戏名称: 火车大亨",
            "发行:",
			" 示例发行-中国地区发行商",
            "www.publisher.example",
			"制作: 示例软件",
			" www.studio.example",
			"客服电话:",
            " 000-00000000",
            "客服E-mail:",
            " support@publisher.example",
			"版本：100_1.0",
			"策划：张三",
			"创意：李四",
			"编程：李四",
			"移植：李四",
			"测试：王五",
			"美工：李四"

        };

    static final byte AUX_FLAG  = 0x07;
}
