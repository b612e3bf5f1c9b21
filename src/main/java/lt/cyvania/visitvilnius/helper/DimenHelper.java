/*
 * Derives pixel heights for image cells from the screen width in DisplayMetrics. Full-width and
 * grid images use a width-to-height ratio of 1.8, and event rows take one third of the width.
 */
package lt.cyvania.visitvilnius.helper;

import android.content.Context;
import android.util.DisplayMetrics;

import lt.cyvania.visitvilnius.R;

    public class DimenHelper {

        private static final int EVENT_RATIO = 3;
        private static final double NORMAL_RATIO = 1.8;
        private static DimenHelper instance;
        private DisplayMetrics metrics;
        private final Context mContext;

        public DimenHelper(Context context) {
            metrics = context.getResources().getDisplayMetrics();
            this.mContext = context;
        }

        /**
         * Caches the first instance for the process. Later calls return it with the original
         * context and the metrics read at construction, even if a different context is passed.
         */
        public static DimenHelper with(Context context) {
            if(instance == null) {
                instance = new DimenHelper(context);
            }
            return instance;
        }

        /**
         * A screen 1080 px wide gives 600 px.
         */
        public int getFullHeight() {
            return (int) (metrics.widthPixels / NORMAL_RATIO);
        }

        /**
         * Subtracts two small margins and one macro margin before splitting into two columns. With
         * 1080 px and 40 px of margins, each column is 520 px wide and 288 px tall.
         */
        public int getGridHeight(){
            int col = 2;
            float margins = mContext.getResources().getDimension(R.dimen.margin_small) * 2 + mContext.getResources().getDimension(R.dimen.margin_macro);
            float gridWidth = ((metrics.widthPixels -margins) / col) ;

            return (int)(gridWidth / NORMAL_RATIO);
        }

        public int getEventListHeight(){
            // Integer division by 3: 1080 gives 360.
            return metrics.widthPixels / EVENT_RATIO;
        }
    }
