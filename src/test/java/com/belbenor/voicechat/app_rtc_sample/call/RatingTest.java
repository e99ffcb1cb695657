/*
 * Checks RatingActivity under Robolectric. Clicking any one of the four rating options gives that
 * option the highlight text colour and the other three the plain colour. Before any pick the
 * submit button is hidden, and after a pick the cancel button is hidden. Either button closes the
 * screen.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.belbenor.voicechat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /**
     * The loop clicks these in this order on one activity, so each pick replaces the one before
     * it.
     */
    private static final int[] OPTIONS = {R.id.badRating, R.id.averageRating, R.id.niceRating, R.id.veryNiceRating};

    @Test
    public void onlyThePickedOptionIsHighlightedAndSubmitCloses() {
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        // Picks follow one another without reopening the screen, so the colour check also proves
        // that the earlier pick loses its highlight.
        for (int picked : OPTIONS) {
            rating.findViewById(picked).performClick();
            for (int option : OPTIONS) {
                int colour = ((TextView) rating.findViewById(option)).getCurrentTextColor();
                assertEquals(option == picked ? Color.parseColor("#21c101") : Color.parseColor("#0000ff"), colour);
            }
        }
        // This is checked after the last pick. cancelCloses checks the opposite state, where
        // nothing is picked and Submit is gone instead.
        assertEquals(View.GONE, rating.findViewById(R.id.cancelButton).getVisibility());
        rating.findViewById(R.id.submitButton).performClick();
        // isFinishing turns true once the activity has called finish().
        assertTrue(rating.isFinishing());
    }

    @Test
    public void cancelCloses() {
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        assertEquals(View.GONE, rating.findViewById(R.id.submitButton).getVisibility());
        rating.findViewById(R.id.cancelButton).performClick();
        assertTrue(rating.isFinishing());
    }
}
