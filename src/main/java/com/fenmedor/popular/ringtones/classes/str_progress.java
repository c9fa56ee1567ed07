/*
 * Immutable snapshot of a percent value plus progress and total counts.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_progress {
    private long total, progress;
    private float percent;

    /**
     * Arguments come in the order percent, progress, total. The percent is stored as given and is
     * not computed from the other two.
     */
    public str_progress(float percent, long progress, long total) {

        this.percent = percent;
        this.total = total;
        this.progress = progress;
    }

    public float getPercent() {
        return percent;
    }

    public long getProgress() {
        return progress;
    }

    public long getTotal() {
        return total;
    }
}
