package daltenor;

import javax.microedition.lcdui.Graphics;

/**
 闪烁的光标。
 */

public class Cursor implements GameConstants{
    /**
     * Loaded once at class initialisation; if the image fails, the sprite keeps a null image.
     */
    static final Sprite blinkSprite = new Sprite( 20, 20, "bo" );
    byte active;
    private byte frame;
    byte col;
    byte row;
    private int x;
    private int y;
    private int timer;

    public Cursor() {
    }

    public void place( int cursorFrame, int col, int row, boolean relative ) {
        // In relative mode the arguments are pixel positions and the grid cell is UNSET.
        if( relative ) {
            this.x = col;
            this.y = row;
            this.col = UNSET;
            this.row = UNSET;
        } else {
            this.col = (byte)col;
            this.row = (byte)row;
            // Pixel position is origin plus cell times 20, e.g. col 3 gives ORIGIN_X + 60.
            this.x = ORIGIN_X + this.col * CELL_SIZE;
            this.y = ORIGIN_Y + this.row * CELL_SIZE;
        }
        this.active = 1;
        this.frame = (byte)cursorFrame;
        this.timer = 10; //Cursor is visible right away
    }

    /*
     * Counts the timer down to 0, then restarts it at 10
     */
    private void countDown() {
        // Timer runs 10 down to 0 and then restarts, an 11-update cycle.
        if( timer > 0 ) {
            timer--;
        } else {
            timer = 10; //Cursor blink cycle
        }
    }

    /* Advances the blink timer */
    public void update() {
        countDown();
    }

    public void paint( Graphics g ) {
        // if cursor is not shown then paint nothing
        if( this.active == 1 && timer % 5 == 0 ) {
            blinkSprite.draw( g, x, y, frame );
        }
    }
}
