/*
 * Keeps a static table of tile types, filled once in the static block, plus one shared icon
 * sprite. loadIcon chooses the icon image for a mission, and draw paints a chosen 20-pixel frame
 * of it. Entries 18 and 19 of the table are never assigned.
 */
package daltenor;

import javax.microedition.lcdui.Graphics;

/**
 铁轨类，以及铁轨符号。可能更应该叫做RailTile
 */

public class TrackTile implements GameConstants {
    /**
     * Built with no image. draw needs loadIcon to have run first.
     */
    private static Sprite iconSprite = new Sprite();
    /**
     * Entries 0 to 11 carry paths and kind 0; entries 12 to 17 and 20 keep paths 0
     * and kind 1.
     */
    static TrackTile[] types = new TrackTile[21];
    byte kind;
    byte paths;

    static {
        types[0] = new TrackTile( 3 );
        types[1] = new TrackTile( 12 );
        types[2] = new TrackTile( 5 );
        types[3] = new TrackTile( 10 );
        types[4] = new TrackTile( 6 );
        types[5] = new TrackTile( 9 );
        types[6] = new TrackTile( 105 );
        types[7] = new TrackTile( 165 );
        types[8] = new TrackTile( 60 );
        types[9] = new TrackTile( 3 );
        types[10] = new TrackTile( 3 );
        types[11] = new TrackTile( 3 );
        types[12] = new TrackTile();
        types[13] = new TrackTile();
        types[14] = new TrackTile();
        types[15] = new TrackTile();
        types[16] = new TrackTile();
        types[17] = new TrackTile();
        types[20] = new TrackTile();
    }

    private TrackTile( int paths ) {
        // Stored as a byte, so paths 165 reads back as -91; paths & 0xFF restores 165.
        this.paths = (byte)paths;
        this.kind = 0;
    }

    private TrackTile() {
        this.kind = 1;
    }

    /**
     * For mission 3 this loads /Image/gd3.png with 20 by 20 frames, replacing any icon loaded
     * before.
     */
    static void loadIcon(int mission) {
        iconSprite.load( 20, 20, "gd" + mission );
    }

    static void draw(Graphics g, int x, int y, byte index) {
        // The index picks a frame. For example, index 4 shows image rows 80 to 99 at x, y.
        iconSprite.draw( g, x, y, index );
    }
}
