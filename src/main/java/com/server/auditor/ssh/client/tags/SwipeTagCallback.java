/*
 * Lets a list row be swiped left only as far as two buttons, edit and delete, drawn behind it, and
 * turns a later tap on them into a TagActionListener call. onChildDraw clamps the row's offset and
 * draws the buttons on each frame, then chains touch listeners on the RecyclerView. A release with
 * the row fully open sets the open state, the next press records its point, and the release after
 * that resets the row and fires edit or delete when press and release fall in the same button. The
 * one-shot swipeBlocked flag keeps a release from completing the swipe.
 */
package com.server.auditor.ssh.client.tags;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public class SwipeTagCallback extends ItemTouchHelper.Callback {

    /**
     * Combined width in pixels of both buttons; each button takes half.
     */
    private static final float BUTTONS_WIDTH = 400.0F;
    /**
     * GONE means the buttons are not held open; RIGHT_VISIBLE pins the row at its full offset
     * until the next release.
     */
    enum SwipeState {
        GONE, RIGHT_VISIBLE
    }

    private SwipeState swipeState = SwipeState.GONE;
    /**
     * Button bounds from the latest drawButtons call, used to hit-test the tap that follows an
     * open swipe.
     */
    private RectF editRect = null;
    private RectF deleteRect = null;
    private TagActionListener listener;
    /**
     * Last row passed to onChildDraw, so drawPendingButtons can redraw its buttons; cleared once a
     * button tap is handled.
     */
    private RecyclerView.ViewHolder swipedViewHolder = null;
    /**
     * Set on release or cancel, then read once and cleared by convertToAbsoluteDirection.
     */
    private boolean swipeBlocked = false;
    /**
     * Point of the press that starts the tap; a button fires only if this point and the release
     * point both lie inside it.
     */
    private float downX = 0;
    private float downY = 0;

    public SwipeTagCallback(TagActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Left swipes only and no drag; onMove always refuses and onSwiped does nothing, so a
        // swipe never changes the adapter's data.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // One-shot: reporting no direction right after a release stops the swipe from completing,
        // and clearing the flag lets later calls behave normally.
        if (swipeBlocked) {
            swipeBlocked = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    /**
     * Redraws the buttons of the last drawn row for drawing done outside onChildDraw.
     */
    public void drawPendingButtons(Canvas c) {
        if (swipedViewHolder != null) {
            drawButtons(c, swipedViewHolder);
        }
    }

    //limit swipe so that it stops at the right buttons
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // onChildDraw runs as an item decoration before the rows are drawn, so the buttons stay
        // hidden under the row except where it has slid left.
        drawButtons(c, viewHolder);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Never past the buttons: a dX of -650 becomes -400.
            dX = Math.max(dX, -BUTTONS_WIDTH);
            //fix swipe animation
            if (swipeState != SwipeState.GONE) {
                if (swipeState == SwipeState.RIGHT_VISIBLE) {
                    // Held open: together with the max above, any dX becomes exactly -400, so -120
                    // is pushed to -400 and the row stays pinned while the helper animates.
                    dX = Math.min(dX, -BUTTONS_WIDTH);
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            } else {
                if (dX < -BUTTONS_WIDTH) dX = -BUTTONS_WIDTH;
                // Re-attached on every closed frame, so the listener active at release holds the
                // latest dX.
                attachRightSwipeTouch(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }
        // While closed, this is where the row gets its offset for every action state, including
        // the swipe branch above, which only attaches the listener.
        if (swipeState == SwipeState.GONE) {
            if (dX < -BUTTONS_WIDTH) dX = -BUTTONS_WIDTH;
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        swipedViewHolder = viewHolder;
    }

    /**
     * On a row whose right edge is 1080, edit fills 680 to 880 and delete fills 880 to 1080, each
     * with a centred white icon; both rectangles are kept for hit testing.
     */
    private void drawButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;
        Paint p = new Paint();
        // Buttons sit at the row's right edge.
        RectF editButton = new RectF(itemView.getRight() - BUTTONS_WIDTH, itemView.getTop(), itemView.getRight() - BUTTONS_WIDTH / 2, itemView.getBottom());
        p.setColor(ThemeUtils.getThemeColor(itemView.getContext(), R.attr.tagEditButtonBackground));
        c.drawRoundRect(editButton, 0, 0, p);
        Bitmap b = toBitmap(itemView.getContext().getResources().getDrawable(R.drawable.ic_tag_edit));
        Paint iconPaint = new Paint();
        iconPaint.setColor(Color.WHITE);
        c.drawBitmap(b, editButton.centerX() - b.getWidth() / 2, editButton.centerY() - b.getHeight() / 2, iconPaint);
        RectF deleteButton = new RectF(itemView.getRight() - BUTTONS_WIDTH / 2, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        p.setColor(ThemeUtils.getThemeColor(itemView.getContext(), R.attr.tagDeleteButtonBackground));
        c.drawRoundRect(deleteButton, 0, 0, p);
        b = toBitmap(itemView.getContext().getResources().getDrawable(R.drawable.ic_tag_delete));
        iconPaint = new Paint();
        iconPaint.setColor(Color.WHITE);
        c.drawBitmap(b, deleteButton.centerX() - b.getWidth() / 2, deleteButton.centerY() - b.getHeight() / 2, iconPaint);
        editRect = editButton;
        deleteRect = deleteButton;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachRightSwipeTouch(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
        // Replaces any listener on the list; the captured dX is the offset from the frame that
        // installed this listener.
        recyclerView.setOnTouchListener((v, event) -> {
            // Assigned on every event, so a move clears it and only an up or a cancel leaves it
            // set for convertToAbsoluteDirection.
            swipeBlocked = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
            if (swipeBlocked) {
                // Only a swipe that reached the clamp opens the buttons; a release at -250 leaves
                // the state GONE.
                if (dX <= -BUTTONS_WIDTH) {
                    swipeState = SwipeState.RIGHT_VISIBLE;
                }
                if (swipeState != SwipeState.GONE) {
                    attachDownTouch(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    // While open, row clicks are disabled so a tap on the open row does not also
                    // trigger the row's own click.
                    setChildrenClickable(recyclerView, false);
                }
            }
            return false;
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachDownTouch(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
        recyclerView.setOnTouchListener((v, event) -> {
            // Waits for the press that starts the next tap, then arms the release handler.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                attachButtonTouch(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
            return false;
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachButtonTouch(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
        recyclerView.setOnTouchListener((v, e) -> {
            // Any release ends the open state, whether or not it hit a button: the row is drawn
            // back at offset 0, the list gets a no-op listener and row clicks return.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                //reset state animation
                super.onChildDraw(c, recyclerView, viewHolder, 0, dY, actionState,  isCurrentlyActive);
                recyclerView.setOnTouchListener(new NoOpTouchListener());
                setChildrenClickable(recyclerView, true);

                //handle button clicks
                swipeBlocked = false;
                // Press and release must both fall inside the same button, so a press on edit
                // dragged onto delete fires neither.
                if (listener != null && editRect != null && editRect.contains(e.getX(), e.getY()) && editRect.contains(downX, downY)) {
                    if (swipeState == SwipeState.RIGHT_VISIBLE) {
                        listener.onEdit(viewHolder.getAdapterPosition());
                    }
                }
                if (listener != null && deleteRect != null && deleteRect.contains(e.getX(), e.getY()) && deleteRect.contains(downX, downY)) {
                    if (swipeState == SwipeState.RIGHT_VISIBLE) {
                        listener.onDelete(viewHolder.getAdapterPosition());
                    }
                }
                // Reset only after both checks above, which require RIGHT_VISIBLE.
                swipeState = SwipeState.GONE;
                swipedViewHolder = null;
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // Consuming moves keeps them from the list's own handling, so it does not scroll
                // while the buttons are open.
                return true;
            }
            return false;
        });
    }


    /**
     * Affects only the rows currently attached as children.
     */
    private void setChildrenClickable(RecyclerView recyclerView, boolean enabled){
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setClickable(enabled);
        }
    }

    /**
     * Reuses a BitmapDrawable's own bitmap when it has one; otherwise renders the drawable into a
     * new ARGB_8888 bitmap of its intrinsic size, such as 24 by 24, or 1 by 1 when either
     * dimension is not positive.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
