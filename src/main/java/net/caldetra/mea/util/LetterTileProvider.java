package net.caldetra.mea.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import net.caldetra.mea.settings.GlobalPreferences;

/**
 * Draws two-letter initial tiles of 60x60 pixels. Every call shares the canvas, paint, bounds and
 * char buffer, so calls on one instance must not overlap.
 */
public class LetterTileProvider {
    /**
     * The {@link TextPaint} used to draw the letters of the tile.
     */
    private final TextPaint mPaint = new TextPaint();
    private final Rect mBounds = new Rect();
    private final Canvas mCanvas = new Canvas();
    private final char[] mFirstChar = new char[2];
    private int mTextSize = 0;
    private int mBackgroundColor = 0;
    private int mTextTileColor = 0;

    private int mWidth = 0;
    private int mHeight = 0;

    protected GlobalPreferences mGlobalPreferences;
    /**
     * A bitmap used by default when the initials cannot be drawn.
     */
    private final Bitmap mDefaultBitmap;

    public LetterTileProvider(final Context context) {
        final Resources res = context.getResources();
        mGlobalPreferences = GlobalPreferences.getInstance();

        // Colours are read once here, so later preference changes only show in tiles from a new
        // provider.
        mBackgroundColor = mGlobalPreferences.getBackgroundColor();
        mTextTileColor = mGlobalPreferences.getInputTextColor();
        mTextSize = 20;
        mWidth = 60;
        mHeight = 60;

        mPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(mTextTileColor);
        mPaint.setAntiAlias(true);

        mDefaultBitmap = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
    }

    /**
     * Create a letter tile from the initials of the given first and last name.
     *
     * @param f the first name
     * @param l the last name
     * @return a {@link Bitmap} of a letter tile.
     */
    public Bitmap getLetterTile(String f, String l) {
        final Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        // An empty name throws StringIndexOutOfBoundsException here, and a null name throws
        // NullPointerException.
        char firstChar = f.charAt(0);
        char secondChar = l.charAt(0);

        final Canvas c = mCanvas;
        c.setBitmap(bitmap);
        // The background is painted on both paths, so the default icon is drawn over it.
        c.drawColor(mBackgroundColor);

        /* Likely not an English letter, skip to default. */
        if (isEnglishLetterOrDigit(firstChar) && isEnglishLetterOrDigit(secondChar)) {
            mFirstChar[0] = Character.toUpperCase(firstChar);
            mFirstChar[1] = Character.toUpperCase(secondChar);
            mPaint.setTextSize(mTextSize);
            // Only the first initial is measured, and its height is used to centre the pair
            // vertically.
            mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);

            // The paint is centre-aligned, so x is the tile centre. The baseline moves down by
            // half the glyph height, e.g. a 14-pixel-high glyph gives 30 + 7 = 37.
            c.drawText(mFirstChar, 0, 2, 0 + mWidth / 2, 0 + mHeight / 2
                            + (mBounds.bottom - mBounds.top) / 2, mPaint
            );
        } else {
            // Drawn at its own size from the top-left corner, so anything past 60x60 is cut off.
            c.drawBitmap(mDefaultBitmap, 0, 0, null);
        }

        return bitmap;
    }

    /**
     * Same as the two-argument version, but paints the given background colour instead of the
     * stored one.
     */
    public Bitmap getLetterTile(String f, String l, int backgroundColor) {
        final Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        char firstChar = f.charAt(0);
        char secondChar = l.charAt(0);

        final Canvas c = mCanvas;
        c.setBitmap(bitmap);
        c.drawColor(backgroundColor);

        /* Likely not an English letter, skip to default. */
        if (isEnglishLetterOrDigit(firstChar) && isEnglishLetterOrDigit(secondChar)) {
            mFirstChar[0] = Character.toUpperCase(firstChar);
            mFirstChar[1] = Character.toUpperCase(secondChar);
            mPaint.setTextSize(mTextSize);
            mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);

            c.drawText(mFirstChar, 0, 2, 0 + mWidth / 2, 0 + mHeight / 2
                            + (mBounds.bottom - mBounds.top) / 2, mPaint
            );
        } else {
            c.drawBitmap(mDefaultBitmap, 0, 0, null);
        }

        return bitmap;
    }

    /**
     * Check if the passed in character is the English alphabet (including capitals), digits 0-9
     * or one of the capital umlauts Ä, Ü, Ö.
     * @param c character to be checked
     * @return true if the character can be shown on a tile
     */
    private static boolean isEnglishLetterOrDigit(char c) {
        // Only capital umlauts pass, so lowercase ä, ö, ü and ß fall back to the default icon.
        return 'A' <= c && c <= 'Z' || 'a' <= c && c <= 'z' || '0'<=c && c<= '9' || 'Ä' == c || 'Ü' == c || 'Ö' == c;
    }
}
