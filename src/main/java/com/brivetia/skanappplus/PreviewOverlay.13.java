package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;

public class PreviewOverlay extends View {
    public static final String SEPARATOR = "·";
    public static final int STATE_ACTIVE = 1;
    public static volatile int currentPage = 0;
    public static volatile int activePointer = 0;
        private int anchorOffset = 0;
        private int bottomGap = 0;
    private Paint paint;
    private Paint labelPaint;
        private Bitmap closeBitmap;
        private Bitmap highlightIcon;

    private boolean textMode;
        private int strokeWidth;
        private int lineColor;
        private Matrix iconMatrix;
        private Rect textBounds;
        private RectF backgroundRect2;
        private Rect fullRect;
        private Rect closeBounds;
        private Rect captureHitRect;
        private Rect checkBounds;
        private Rect captureTouchRect;
        private Rect rightLabelBounds;
        private boolean flipMode;
        private Bitmap arrowLeftIcon;
        private Bitmap cachedBitmap;
        private boolean cropMode;
        private boolean autoDirty;
        private boolean autoEnabled;

        /** Pinch zoom: scales the overlay and keeps the factor between 0.1 and 5. */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                PreviewOverlay.this.zoomScale = PreviewOverlay.this.zoomScale * detector.getScaleFactor();
                PreviewOverlay.this.zoomScale = Math.max(0.1F, Math.min(PreviewOverlay.this.zoomScale, 5.0F));
                PreviewOverlay.this.invalidate();
                return true;
            }
        }

        /**
         * Lazily decodes the check icon once and caches it. The hit box in checkBounds is updated
         * even when the icon is not drawn, so taps keep matching the layout while a mode hides it.
         * Returns the cell's right edge so callers can place the next icon after it.
         */
        private int drawCheckIcon(Canvas canvas, int startX, int startY, boolean isMountedIsReady, int dimension) {
            if (this.arrowLeftIcon == null) {
                this.arrowLeftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_white_24dp);
            }
            int bmpWidth = this.arrowLeftIcon.getWidth();
            int bmpHeight = this.arrowLeftIcon.getHeight();
            if (isMountedIsReady) {
                this.iconMatrix.reset();
                // The offset uses integer division before the float cast. A 24 px icon in a 45 px
                // cell sits 10 px in, not 10.5. An icon larger than the cell gets a negative
                // offset and spills over the cell's edges.
                this.iconMatrix.postTranslate(((float)((dimension - bmpWidth) / 2)) + startX, ((float)((dimension - bmpHeight) / 2)) + startY);
                // Drawn only when none of the five mode flags is set. Any active mode hides the
                // icon but keeps its hit area.
                if(!this.cropMode && !this.textMode && !this.autoDirty && !this.flipMode && !this.autoEnabled) {
                    canvas.drawBitmap(this.arrowLeftIcon, this.iconMatrix, this.paint);
                }
            }
            this.checkBounds.top = startY;
            this.checkBounds.left = startX;
            this.checkBounds.right = this.checkBounds.left + dimension;
            this.checkBounds.bottom = this.checkBounds.top + dimension;
            return this.checkBounds.right;
        }

            /**
             * Unlike the check and close icons, this one ignores the mode flags and is drawn
             * whenever mounted. It also leaves the shared paint colour set to white for later
             * drawing.
             */
            private int drawInfoIcon(Canvas canvas, int startX, int startY, boolean mounted, int dimension) {
                try {
                    if (this.highlightIcon == null) {
                        this.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_outline_white_24dp);
                    }

                    int bmpWidth = this.highlightIcon.getWidth();
                    int bmpHeight = this.highlightIcon.getHeight();
                    if (mounted) {
                        this.iconMatrix.reset();
                        this.paint.setColor(Color.WHITE);
                        this.iconMatrix.postTranslate(((float)((dimension - bmpWidth) / 2)) + startX, ((float)((dimension - bmpHeight) / 2)) + startY);
                        canvas.drawBitmap(this.highlightIcon, this.iconMatrix, this.paint);
                    }

                    this.captureHitRect.top = startY;
                    this.captureHitRect.left = startX;
                    this.captureHitRect.right = this.captureHitRect.left + dimension;
                    this.captureHitRect.bottom = this.captureHitRect.top + dimension;
                    return this.captureHitRect.right;
                } catch (Exception e) {
                    // Any failure, such as a failed decode, returns 0 instead of a right edge. A
                    // caller chaining x positions then starts again from the left.
                    return 0;
                } finally {
                    // Always resets the shared matrix, so the next icon does not inherit this
                    // translation even when an exception was thrown.
                    this.iconMatrix.reset();
                }
            }

        /**
         * Follows the same rules as drawCheckIcon, but writes closeBounds. The icon is skipped
         * while any mode flag is set, and the bounds are still recorded.
         */
        private int drawCloseIcon(Canvas canvas, int startX, int startY, boolean isMountedIsReady, int dimension) {
            if (this.closeBitmap == null) {
                this.closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_24dp);
            }
            int bmpWidth = this.closeBitmap.getWidth();
            int bmpHeight = this.closeBitmap.getHeight();
            if (isMountedIsReady) {
                this.iconMatrix.reset();
                this.iconMatrix.postTranslate(((float)((dimension - bmpWidth) / 2)) + startX, ((float)((dimension - bmpHeight) / 2)) + startY);
                if(!this.cropMode && !this.textMode && !this.autoDirty && !this.flipMode && !this.autoEnabled) {
                    canvas.drawBitmap(this.closeBitmap, this.iconMatrix, this.paint);
                }
            }
            this.closeBounds.top = startY;
            this.closeBounds.left = startX;
            this.closeBounds.right = this.closeBounds.left + dimension;
            this.closeBounds.bottom = this.closeBounds.top + dimension;
            return this.closeBounds.right;
        }

        /**
         * The parameter named y becomes the rectangle's left edge and width becomes its top.
         * childWidthSum is the width and verticalOffset is the height. The rectangle is computed
         * even when shouldDraw is false. Returns top plus bottomGap as the next row's y.
         */
        private int drawFrame(Canvas canvas, boolean shouldDraw, int y, int width, int childWidthSum, int verticalOffset) {
            this.paint.setStyle(Paint.Style.STROKE);
            float originalStrokeWidth = this.paint.getStrokeWidth();
            // Forces a 1 px outline, then restores the caller's stroke width afterwards. The paint
            // style is left as STROKE on return.
            this.paint.setStrokeWidth(1.0f);
            this.backgroundRect2.left = y;
            this.backgroundRect2.top = width;
            this.backgroundRect2.right = this.backgroundRect2.left + childWidthSum;
            this.backgroundRect2.bottom = this.backgroundRect2.top + verticalOffset;
            if (shouldDraw) {
                this.paint.setColor(Color.WHITE);
                canvas.drawRect(this.backgroundRect2, this.paint);
            }
            this.paint.setStrokeWidth(originalStrokeWidth);
            return width + this.bottomGap;
        }

            /**
             * The bitmap's left edge is iconSize and its top is offsetX. The text baseline sits
             * offsetY below that top, and the text starts minWidth right of the bitmap's left.
             * Returns the lower of the bitmap bottom and the baseline. Example: height 48, offsetX
             * 100, offsetY 30 gives 148.
             */
            private int drawIconText(Canvas canvas, Bitmap bitmap, String text, int iconSize, int minWidth, int offsetX, int offsetY) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawBitmap(bitmap, iconSize, offsetX, this.paint);
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text, (float)(iconSize + minWidth), (float)(offsetX + offsetY), this.labelPaint);
                return Math.max(offsetX + bitmap.getHeight(), offsetX + offsetY);
            }

            /**
             * Places leftIcon entirely to the left of `left` and rightIcon plus label from `left`
             * onwards. fullRect becomes the left icon's hit area and rightLabelBounds the right
             * icon plus text. label must be non-null because its length is read.
             */
            private int drawIconPairLabel(Canvas canvas, Bitmap leftIcon, Bitmap rightIcon, String label, int left, int top, int textHeight) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                int rightWidth = rightIcon.getWidth();
                int leftWidth = leftIcon.getWidth();
                // Centres vertically using widths, so this holds only for square icons. Example: a
                // 48 px left icon beside a 24 px right icon starts 12 px above top.
                int leftTop = top - (leftWidth - rightWidth) / 2;
                canvas.drawBitmap(leftIcon, (float)left - 1.0F * (float)leftWidth, (float)leftTop, this.paint);
                this.fullRect.left = left - (int)((float)leftWidth * 1.0F);
                this.fullRect.top = leftTop;
                this.fullRect.bottom = this.fullRect.top + Math.max(leftIcon.getHeight(), textHeight);
                this.fullRect.right = this.fullRect.left + leftWidth;
                canvas.drawBitmap(rightIcon, (float)left, (float)top, this.paint);
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                // Measured before drawing so the hit box and underline can use the text width.
                // getTextBounds gives tight ink bounds, not the advance width.
                this.labelPaint.getTextBounds(label, 0, label.length(), this.textBounds);
                this.labelPaint.setColor(Color.WHITE);
                canvas.drawText(label, (float)(left + rightWidth), (float)(top + textHeight), this.labelPaint);
                this.rightLabelBounds.left = left;
                this.rightLabelBounds.top = top;
                this.rightLabelBounds.bottom = this.rightLabelBounds.top + Math.max(rightIcon.getHeight(), textHeight);
                this.rightLabelBounds.right = this.rightLabelBounds.left + this.textBounds.width() + rightWidth;
                this.paint.setColor(this.lineColor);
                // Underline in lineColor along the hit box bottom, extended 2 dp past the text.
                // The paint colour stays lineColor afterwards.
                canvas.drawLine((float)left, (float)this.rightLabelBounds.bottom, this.rightLabelBounds.right + this.dpToPx(2), (float)this.rightLabelBounds.bottom, this.paint);
                return Math.max(rightIcon.getHeight() + top, top + textHeight);
            }

            /**
             * Single-icon version of drawIconLabel's pair layout. Writes captureTouchRect, and
             * returns the lower of the icon bottom and the text baseline.
             */
            private int drawIconLabel(Canvas canvas, Bitmap icon, String label, int left, int top, int textHeight) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawBitmap(icon, (float)left, (float)top, this.paint);
                int iconWidth = icon.getWidth();
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                this.labelPaint.getTextBounds(label, 0, label.length(), this.textBounds);
                this.labelPaint.setColor(Color.WHITE);
                canvas.drawText(label, (float)(left + iconWidth), (float)(top + textHeight), this.labelPaint);
                this.captureTouchRect.left = left;
                this.captureTouchRect.top = top;
                this.captureTouchRect.bottom = this.captureTouchRect.top + Math.max(icon.getHeight(), textHeight);
                this.captureTouchRect.right = this.captureTouchRect.left + this.textBounds.width() + iconWidth;
                this.paint.setColor(this.lineColor);
                canvas.drawLine((float)left, (float)this.captureTouchRect.bottom, this.captureTouchRect.right + this.dpToPx(2), (float)this.captureTouchRect.bottom, this.paint);
                return Math.max(top + icon.getHeight(), top + textHeight);
            }

            /**
             * Stacks up to three icon rows, each advanced by its icon height. Every row starts
             * again at anchorOffset + branchX, with optional badges between icon and label. A
             * third row is only considered when a second exists. branchIcon is used only for its
             * height.
             */
            private int drawThreeRowBranch(Canvas canvas, Bitmap branchIcon, Bitmap firstIcon, Bitmap firstBadge, String firstLabel, Bitmap secondIcon, Bitmap secondBadge, String secondLabel, Bitmap thirdIcon, Bitmap thirdBadge, String thirdLabel, int branchX, int sourceX, int textOffset, int top, int sourceY) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                int x = this.anchorOffset + branchX;
                canvas.drawBitmap(firstIcon, (float)x, (float)top, this.paint);
                x += firstIcon.getWidth();
                if (firstBadge != null) {
                    canvas.drawBitmap(firstBadge, (float)x, (float)top, this.paint);
                    x += firstBadge.getWidth();
                }

                canvas.drawText(firstLabel, (float)x, (float)(top + textOffset), this.labelPaint);
                // firstMidY is the vertical middle of the first row, where the white connector
                // ends and the coloured one starts.
                int y = firstIcon.getHeight() + top;
                int firstMidY = y - firstIcon.getHeight() / 2;
                x = this.anchorOffset + branchX;
                if (secondIcon != null) {
                    canvas.drawBitmap(secondIcon, (float)x, (float)y, this.paint);
                    x += secondIcon.getWidth();
                    if (secondBadge != null) {
                        canvas.drawBitmap(secondBadge, (float)x, (float)y, this.paint);
                        x += secondBadge.getWidth();
                    }

                    canvas.drawText(secondLabel, (float)x, (float)(y + textOffset), this.labelPaint);
                    y += secondIcon.getHeight();
                    x = this.anchorOffset + branchX;
                    if (thirdIcon != null) {
                        canvas.drawBitmap(thirdIcon, (float)x, (float)y, this.paint);
                        x += thirdIcon.getWidth();
                        if (thirdBadge != null) {
                            canvas.drawBitmap(thirdBadge, (float)x, (float)y, this.paint);
                            x += thirdBadge.getWidth();
                        }

                        canvas.drawText(thirdLabel, (float)x, (float)(y + textOffset), this.labelPaint);
                        y += thirdIcon.getHeight();
                        // Connector from the source down to the branch, then along the rows
                        canvas.drawLine((float)sourceX, (float)sourceY, (float)sourceX, (float)(top - this.bottomGap), this.paint);
                        canvas.drawLine((float)branchX, (float)(top - this.bottomGap), (float)sourceX, (float)(top - this.bottomGap), this.paint);
                        canvas.drawLine((float)branchX, (float)(top - this.bottomGap), (float)branchX, (float)firstMidY, this.paint);
                        // Switches to lineColor for the segment between the first and last rows.
                        // The paint keeps that colour on return.
                        this.paint.setColor(this.lineColor);
                        canvas.drawLine((float)branchX, (float)firstMidY, (float)branchX, (float)(y - branchIcon.getHeight() / 2), this.paint);
                    }
                }

                // Returns the last row bottom plus textOffset, or the first row bottom plus
                // textOffset when only one row is drawn.
                return y + textOffset;
            }

            /**
             * Differs from drawThreeRowBranch in three ways. branchIcon is drawn just left of
             * branchX beside the second row. No connector comes from a source point. The coloured
             * line is drawn whenever a second row exists, with or without a third.
             */
            private int drawThreeRowBranchAlt(Canvas canvas, Bitmap branchIcon, Bitmap firstIcon, Bitmap firstBadge, String firstLabel, Bitmap secondIcon, Bitmap secondBadge, String secondLabel, Bitmap thirdIcon, Bitmap thirdBadge, String thirdLabel, int branchX, int textOffset, int top, int sourceY) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                int x = this.anchorOffset + branchX;
                canvas.drawBitmap(firstIcon, (float)x, (float)top, this.paint);
                x += firstIcon.getWidth();
                if (firstBadge != null) {
                    canvas.drawBitmap(firstBadge, (float)x, (float)top, this.paint);
                    x += firstBadge.getWidth();
                }

                canvas.drawText(firstLabel, (float)x, (float)(top + textOffset), this.labelPaint);
                int y = firstIcon.getHeight() + top;
                int firstMidY = y - firstIcon.getHeight() / 2;
                x = this.anchorOffset + branchX;
                if (secondIcon != null) {
                    canvas.drawBitmap(branchIcon, (float)(branchX - branchIcon.getWidth()), (float)y, this.paint);
                    canvas.drawBitmap(secondIcon, (float)x, (float)y, this.paint);
                    x += secondIcon.getWidth();
                    if (secondBadge != null) {
                        canvas.drawBitmap(secondBadge, (float)x, (float)y, this.paint);
                        x += secondBadge.getWidth();
                    }

                    canvas.drawText(secondLabel, (float)x, (float)(y + textOffset), this.labelPaint);
                    y += secondIcon.getHeight();
                    x = this.anchorOffset + branchX;
                    if (thirdIcon != null) {
                        // Centres the third icon under the first one
                        int inset = (firstIcon.getWidth() - thirdIcon.getWidth()) / 2;
                        canvas.drawBitmap(thirdIcon, (float)(x + inset), (float)y, this.paint);
                        // Adds both insets so the badge and label line up with the first row's.
                        // Example: a 48 px first icon and a 32 px third icon give an inset of 8
                        // and an advance of 48.
                        x += thirdIcon.getWidth() + inset * 2;
                        if (thirdBadge != null) {
                            canvas.drawBitmap(thirdBadge, (float)x, (float)y, this.paint);
                            x += thirdBadge.getWidth();
                        }

                        canvas.drawText(thirdLabel, (float)x, (float)(y + textOffset), this.labelPaint);
                        y += thirdIcon.getHeight();
                    }

                    this.paint.setColor(this.lineColor);
                    canvas.drawLine((float)branchX, (float)firstMidY, (float)branchX, (float)(y - branchIcon.getHeight() / 2), this.paint);
                }

                return y + textOffset;
            }

            /**
             * Draws a stem from (startX, startY) down to Y, then the indicator centred on startX
             * with an optional pdf icon beside it. A second row follows bottomGap lower, chained
             * left to right; a null icon stops every icon after it. Returns the second row bottom,
             * or its top when car is null.
             */
            private int drawIconRowStack(Canvas canvas, Bitmap indicator, Bitmap pdf, Bitmap car, Bitmap folder, Bitmap save, Bitmap upload, Bitmap deliver, int startX, int startY, int Y) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawLine((float) startX, (float) startY, (float) startX, (float) Y, this.paint);
                // Shifts x by half the indicator width so the indicator is centred on the stem.
                startX -= indicator.getWidth() / 2;
                canvas.drawBitmap(indicator, (float) startX, (float) Y, this.paint);
                if (pdf != null) {
                    canvas.drawBitmap(pdf, (float) (indicator.getWidth() + startX), (float) Y, this.paint);
                }
                startY = (Y + indicator.getHeight()) + this.bottomGap;
                if (car != null) {
                    canvas.drawBitmap(car, (float) startX, (float) startY, this.paint);
                    if (folder != null) {
                        canvas.drawBitmap(folder, (float) (car.getWidth() + startX), (float) startY, this.paint);
                        if (save != null) {
                            canvas.drawBitmap(save, (float) ((startX + car.getWidth()) + folder.getWidth()), (float) startY, this.paint);
                            if (upload != null) {
                                canvas.drawBitmap(upload, (float) (((startX + car.getWidth()) + folder.getWidth()) + save.getWidth()), (float) startY, this.paint);
                                if (deliver != null) {
                                    canvas.drawBitmap(deliver, (float) ((((startX + car.getWidth()) + folder.getWidth()) + save.getWidth()) + upload.getWidth()), (float) startY, this.paint);
                                }
                            }
                        }
                    }
                    startY += car.getHeight();
                }
                return startY;
            }

            /**
             * Both badges share the icon's row, starting at its right edge. The returned next-row
             * top is top + icon height + bottomGap, with or without badges.
             */
            private int drawIconRowCentered(Canvas canvas, Bitmap icon, Bitmap firstBadge, Bitmap secondBadge, int x, int startY, int top) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawLine((float)x, (float)startY, (float)x, (float)top, this.paint);
                canvas.drawBitmap(icon, (float)(x - icon.getWidth() / 2), (float)top, this.paint);
                startY = top + icon.getHeight() + this.bottomGap;
                if (firstBadge != null) {
                    x += icon.getWidth() / 2;
                    canvas.drawBitmap(firstBadge, (float)x, (float)top, this.paint);
                    if (secondBadge != null) {
                        canvas.drawBitmap(secondBadge, (float)(x + firstBadge.getWidth()), (float)top, this.paint);
                    }
                }

                return startY;
            }

            /**
             * A zero firstCallX means no target was given; the horizontal line then runs to startY
             * instead. A zero secondCallY skips the vertical drop. pdf must be non-null because it
             * sets both rows' x and spacing.
             */
            private int drawConnectorRows(Canvas canvas, Bitmap pdf, Bitmap email, Bitmap save, Bitmap delete, Bitmap share, Bitmap reset, int startX, int startY, int Y, int firstCallX, int secondCallY) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawLine((float) startX, (float) Y, firstCallX == 0 ? (float) startY : (float) firstCallX, (float) Y, this.paint);
                canvas.drawLine((float) startX, (float) Y, (float) startX, (float) (this.bottomGap + Y), this.paint);
                if (secondCallY != 0) {
                    canvas.drawLine(firstCallX == 0 ? (float) startY : (float) firstCallX, (float) Y, firstCallX == 0 ? (float) startY : (float) firstCallX, (float) secondCallY, this.paint);
                }
                // Example: with bottomGap 10, Y 100 and a 48 px pdf icon, the second row top is
                // 120 and the third is 178. The value returned is that top, not the row's bottom.
                int topOfSecondRow = Y + (this.bottomGap * 2);
                int x = startX - (pdf.getWidth() / 2);
                canvas.drawBitmap(pdf, (float) x, (float) topOfSecondRow, this.paint);
                x += pdf.getWidth();
                if (email != null) {
                    canvas.drawBitmap(email, (float) x, (float) topOfSecondRow, this.paint);
                    if (save != null) {
                        canvas.drawBitmap(save, (float) (x + save.getWidth()), (float) topOfSecondRow, this.paint);
                    }
                }
                int topOfThirdRow = topOfSecondRow + (pdf.getHeight() + this.bottomGap);
                x = startX - (pdf.getWidth() / 2);
                if (delete != null) {
                    canvas.drawBitmap(delete, (float) x, (float) topOfThirdRow, this.paint);
                    x += delete.getWidth();
                    if (share != null) {
                        canvas.drawBitmap(share, (float) x, (float) topOfThirdRow, this.paint);
                        x += share.getWidth();
                        if (reset != null) {
                            canvas.drawBitmap(reset, (float) x, (float) topOfThirdRow, this.paint);
                            x += reset.getWidth();
                        }
                    }
                }
                return topOfThirdRow;
            }

            /**
             * Draws a stem down to indent, jogged sideways by branchOffset when non-zero. When
             * both leftBranchX and rightBranchX are non-zero, a bracket joins them bottomGap below
             * startY; zero in either means no bracket. bottomLeft must be non-null. Results go
             * back through the first slot of each array, only when the array is non-null and
             * non-empty.
             */
            private int drawTreeNode(Canvas canvas, Bitmap bottomLeft, Bitmap bottomRightTopIcon, Bitmap bottomRightBottomIcon, Bitmap leftInner, String label, Bitmap upInner, Bitmap upOuter, Bitmap rightIcon, Bitmap rightLabel, int startX, int offsetX, int branchOffset, int startY, int indent, int[] branchYOffsets, int[] branchXOffsets, int leftBranchX, int rightBranchX) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                if (branchOffset != 0) {
                    int branchEndY = startY + this.bottomGap;
                    canvas.drawLine((float) offsetX, (float) startY, (float) offsetX, (float) branchEndY, this.paint);
                    if (leftBranchX == 0 || rightBranchX == 0) {
                        canvas.drawLine((float) offsetX, (float) branchEndY, (float) (offsetX + branchOffset), (float) branchEndY, this.paint);
                    } else {
                        canvas.drawLine((float) leftBranchX, (float) startY, (float) leftBranchX, (float) branchEndY, this.paint);
                        canvas.drawLine((float) rightBranchX, (float) startY, (float) rightBranchX, (float) branchEndY, this.paint);
                        canvas.drawLine((float) leftBranchX, (float) branchEndY, (float) rightBranchX, (float) branchEndY, this.paint);
                    }
                    offsetX += branchOffset;
                    canvas.drawLine((float) offsetX, (float) branchEndY, (float) offsetX, (float) indent, this.paint);
                } else {
                    canvas.drawLine((float) offsetX, (float) startY, (float) offsetX, (float) indent, this.paint);
                    if (leftBranchX != 0 && rightBranchX != 0) {
                        int branchEndY = startY + this.bottomGap;
                        canvas.drawLine((float) leftBranchX, (float) startY, (float) leftBranchX, (float) branchEndY, this.paint);
                        canvas.drawLine((float) rightBranchX, (float) startY, (float) rightBranchX, (float) branchEndY, this.paint);
                        canvas.drawLine((float) leftBranchX, (float) branchEndY, (float) rightBranchX, (float) branchEndY, this.paint);
                    }
                }
                canvas.drawBitmap(bottomLeft, (float) (offsetX - (bottomLeft.getWidth() / 2)), (float) indent, this.paint);
                if (bottomRightTopIcon != null) {
                    // Bottom-aligns the small icon with bottomLeft, which may be taller.
                    canvas.drawBitmap(bottomRightTopIcon, (float) ((bottomLeft.getWidth() / 2) + offsetX), (float) ((bottomLeft.getHeight() - bottomRightTopIcon.getHeight()) + indent), this.paint);
                    if (bottomRightBottomIcon != null) {
                        canvas.drawBitmap(bottomRightBottomIcon, (float) ((bottomLeft.getWidth() / 2) + offsetX + bottomRightTopIcon.getWidth()), (float) ((bottomLeft.getHeight() - bottomRightTopIcon.getHeight()) + indent), this.paint);
                    }
                }
                int label_row_offset_y = indent + bottomLeft.getHeight();
                if (leftInner != null) {
                    canvas.drawBitmap(leftInner, (float) (offsetX - (leftInner.getWidth() / 2)), (float) label_row_offset_y, this.paint);
                    label_row_offset_y += leftInner.getHeight();
                    // The label is drawn only with leftInner, and its baseline is that row's
                    // bottom. label must be non-null in that case.
                    canvas.drawText(label, 0, label.length(), (float) ((bottomLeft.getWidth() / 2) + offsetX), (float) label_row_offset_y, this.labelPaint);
                }
                // The middle of the leftInner row, or the row top when leftInner is absent. The
                // coloured side line starts here.
                int leftRowY = label_row_offset_y - (leftInner == null ? 0 : leftInner.getHeight() / 2);
                if (branchXOffsets != null && branchXOffsets.length > 0) {
                    // Receives the y just below the leftInner row, despite the array's name.
                    branchXOffsets[0] = label_row_offset_y;
                }
                if (upInner != null) {
                    canvas.drawBitmap(upInner, (float) (offsetX - (upInner.getWidth() / 2)), (float) label_row_offset_y, this.paint);
                    if (upOuter != null) {
                        canvas.drawBitmap(upOuter, (float) ((upOuter.getWidth() / 2) + offsetX), (float) label_row_offset_y, this.paint);
                    }
                    label_row_offset_y += upInner.getHeight();
                }
                // The gap is added even when no right row follows, so the returned y always
                // includes it.
                label_row_offset_y += this.bottomGap;
                if (rightIcon != null) {
                    canvas.drawBitmap(rightIcon, (float) (offsetX - (bottomLeft.getWidth() / 2)), (float) label_row_offset_y, this.paint);
                    if (rightLabel != null) {
                        canvas.drawBitmap(rightLabel, (float) ((bottomLeft.getWidth() / 2) + offsetX), (float) ((rightIcon.getHeight() - rightLabel.getHeight()) + label_row_offset_y), this.paint);
                        if (branchYOffsets != null && branchYOffsets.length > 0) {
                            // Receives the x of rightLabel's right edge, and only when both
                            // rightIcon and rightLabel are present.
                            branchYOffsets[0] = (bottomLeft.getWidth() / 2) + offsetX + rightLabel.getWidth();
                        }
                    }
                    label_row_offset_y += rightIcon.getHeight();
                    this.paint.setStrokeWidth((float) this.strokeWidth);
                    this.paint.setColor(this.lineColor);
                    // The side line sits half of anchorOffset left of bottomLeft's left edge. It
                    // runs from the leftInner row's middle to the bottom of the right row. The
                    // paint stays lineColor afterwards.
                    canvas.drawLine((float) ((offsetX - (bottomLeft.getWidth() / 2)) - (this.anchorOffset / 2)), (float) leftRowY, (float) ((offsetX - (bottomLeft.getWidth() / 2)) - (this.anchorOffset / 2)), (float) label_row_offset_y, this.paint);
                }
                return label_row_offset_y;
            }

    }
