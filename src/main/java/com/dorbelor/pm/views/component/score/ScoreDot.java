/*
 * An image view for one score dot that carries its zero-based position in the row, which
 * ScoreLayout assigns.
 */
package com.dorbelor.pm.views.component.score;

import android.content.Context;
import android.widget.ImageView;

public class ScoreDot extends ImageView {
    public int mIndex;
    
    public ScoreDot(Context context) {
        super(context);
    }
}
