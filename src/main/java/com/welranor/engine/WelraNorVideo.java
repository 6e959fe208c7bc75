/*
 * Holds one clip or still to display: a media file name, its start and finish positions, and its
 * slot in the draw list.
 */
package com.welranor.engine;

public class WelraNorVideo {

    String filename;
    // start and finish are equal for a still
    int start;
    int finish;
    // index into the draw list
    int drawListIndex;

    public WelraNorVideo(String filename, int start, int finish, int drawListIndex) {
        this.filename = filename;
        this.start = start;
        this.finish = finish;
        this.drawListIndex = drawListIndex;
    }

    /**
     * Compares name, finish and draw-list slot but not start; a null name on either side gives
     * false.
     */
    public boolean equals(WelraNorVideo v) {
        if (v == null) return false;
        if (filename == null) return false;
        if (v.filename == null) return false;
        if (filename.equals(v.filename)
                && (finish == v.finish)
                && (drawListIndex == v.drawListIndex)) {
            return true;
        }
        return false;
    }

    public boolean isStill() {
        return (start == finish);
    }
}
