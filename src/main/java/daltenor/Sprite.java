/*
 * Loads a PNG whose frames are stacked vertically, each width by height pixels, from
 * /Image/<name>.png. draw shows one frame by clipping to a single frame box and shifting the image
 * up. overlaps tests a rectangle against the box of a sprite placed at a given origin.
 */
package daltenor;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 这个类负责精灵图像的管理，其中包括各种符号和小图标。
 */

public class Sprite {
    short width;
    short height;
    Image image;

    Sprite() {}

    public Sprite( int width, int height, String name ) {
        try {
            this.width = (short) width;
            this.height = (short) height;
            this.image = Image.createImage( "/Image/" + name + ".png" );
        }
        catch( Exception e ) {
            System.err.println( "sprite " + name + " err" );
        }
    }

    public void load( int width, int height, String name ) {
        try {
            this.width = (short) width;
            this.height = (short) height;
            this.image = Image.createImage( "/Image/" + name + ".png" );
        }
        catch( IOException e ) {
            System.err.println( "sprite " + name + " err" + e );
        }
    }

    // 在点x,y上画第几帧（第一帧frame = 0）
    void draw( Graphics g, int x, int y, int frame ) {
        g.setClip( x, y, width, height );
        // Frame 2 with height 20 draws the image at y - 40, so image rows 40 to 59 land inside the
        // clip.
        g.drawImage( image, x, y - frame * height, 0 );
        // Resets the clip to the whole screen so later drawing is not confined to this frame.
        g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
    }

    // 检测一个矩形与这个Sprite所表示的精灵范围是否重叠
    boolean overlaps( int origin_x, int origin_y, int x, int y, int w, int h ) {
        if( w <= 0 || h <= 0 || width <= 0 || height <= 0 ) {
            return false;
        }

        // End points can wrap past Integer.MAX_VALUE. The test below checks each side separately
        // so that wrapped ends still count as reaching past the other start.
        int sprite_end_x = origin_x + width;
        int sprite_end_y = origin_y + height;
        int area_end_x = x + w;
        int area_end_y = y + h;

        // 溢出时终点会小于起点，因此分别判断
        return (area_end_x < x || area_end_x > origin_x) &&
                (area_end_y < y || area_end_y > origin_y) &&
                (sprite_end_x < origin_x || sprite_end_x > x) &&
                (sprite_end_y < origin_y || sprite_end_y > y);
    }
}
