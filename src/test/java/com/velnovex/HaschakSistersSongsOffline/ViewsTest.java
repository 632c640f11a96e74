/*
 * Checks the column-count layout manager under screen configurations, the list view's behaviour
 * when it is removed from its parent, and the bitmap config Glide delivers. showGrid puts a new
 * list with a two-column layout manager into a set-up activity. Idling the main looper runs the
 * pending layout and delivers posted results.
 */
package com.velnovex.HaschakSistersSongsOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Each test gets its own activity because JUnit makes a new instance per test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Two is the base column count that the layout manager starts from.
     */
    private ColumnGridLayoutManager showGrid() {
        final DetachingRecyclerView view = new DetachingRecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layoutManager);
        activity.setContentView(view);
        return layoutManager;
    }

    /**
     * The qualifiers give a landscape screen wider than it is tall, the case where the count
     * changes after layout.
     */
    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void aGridWiderThanTheScreenHeldUprightGetsMoreColumnsOnceLaidOut() {
        final ColumnGridLayoutManager layoutManager = showGrid();
        // attached before its first layout: the base count until the layout gives it a width
        assertEquals(2, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // 470 px over 2 to 4 columns, each nearest 320 / 2 = 160 px: 3 columns of 156 px
        assertEquals(3, layoutManager.getSpanCount());
    }

    /**
     * On a small landscape screen the count stays at 2 even after layout.
     */
    @Test
    @Config(qualifiers = "small-land")
    public void columnsKeepTheBaseCountWhereTheyDoNotAdapt() {
        final ColumnGridLayoutManager layoutManager = showGrid();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layoutManager.getSpanCount());
    }

    @Test
    public void aDetachedListDropsItsAdapterAndRecyclesItsViews() {
        // Uses the constructor that takes an attribute set, as layout inflation would.
        final DetachingRecyclerView view = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        // A one-element array lets the anonymous adapter update the count from inside its method.
        final int[] recycled = new int[1];
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public void onViewRecycled(final RecyclerView.ViewHolder holder) {
                recycled[0]++;
            }

            @Override
            public int getItemCount() {
                // Four items all fit on screen, so each one is bound and becomes a child.
                return 4;
            }
        });
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, view.getChildCount());

        ((ViewGroup) view.getParent()).removeView(view);
        assertNull(view.getAdapter());
        assertEquals(4, recycled[0]);
    }

    @Test
    public void glideDecodesImagesAsArgb8888() throws Exception {
        final File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "image.jpg");
        // Writes an 8 by 8 RGB JPEG, which has no alpha, so ARGB_8888 does not come from the
        // source image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        final Bitmap[] decoded = new Bitmap[1];
        // The 8 by 8 target size matches the image.
        Glide.with(activity).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(final Bitmap bitmap, final GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Glide decodes off the main thread and delivers on the main looper. The loop idles the
        // looper up to 1000 times, 5 ms apart, so about 5 s. If nothing arrives, getConfig fails
        // with a NullPointerException.
        for (int i = 0; i < 1000 && decoded[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
