/*
 * Pairs `int` arrays with index constants that name positions in them: each `Owner_attr` constant
 * is an offset into the array called `Owner`, e.g. `AnimatedStateListDrawable_exitFadeDuration` =
 * 5 selects the sixth and last entry of `AnimatedStateListDrawable`.
 */
package styleable;

public final class Styleable {
    /**
     * These six indices run 0 to 5 and must stay in step with the six entries of the array below.
     */
    public static final int AnimatedStateListDrawable_dither = 0;
    public static final int AnimatedStateListDrawable_visible = 1;
    public static final int AnimatedStateListDrawable_variablePadding = 2;
    public static final int AnimatedStateListDrawable_constantSize = 3;
    public static final int AnimatedStateListDrawable_enterFadeDuration = 4;
    public static final int AnimatedStateListDrawable_exitFadeDuration = 5;

    public static final int AnimatedStateListDrawableItem_id = 0;
    public static final int AnimatedStateListDrawableItem_drawable = 1;

    /**
     * Index 0 here and `AnimatedStateListDrawableItem_drawable` (index 1) both select the same
     * value, `0x01010199`, since the two arrays place it at different positions.
     */
    public static final int AnimatedStateListDrawableTransition_drawable = 0;
    public static final int AnimatedStateListDrawableTransition_toId = 1;
    public static final int AnimatedStateListDrawableTransition_fromId = 2;
    public static final int AnimatedStateListDrawableTransition_reversible = 3;

    public static final int[] AnimatedStateListDrawable = new int[]{
            0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
    };

    public static final int[] AnimatedStateListDrawableItem = new int[]{
            0x010100d0, 0x01010199
    };

    public static final int[] AnimatedStateListDrawableTransition = new int[]{
            0x01010199, 0x01010449, 0x0101044a, 0x0101044b
    };

    public static final int[] ColorStateListItem = new int[]{
            0x010101a5, 0x0101031f, 0x7f030027
    };

    public static final int[] FontFamily = new int[]{
            0x7f0300e5, 0x7f0300e6, 0x7f0300e7, 0x7f0300e8, 0x7f0300e9, 0x7f0300ea
    };

    public static final int[] FontFamilyFont = new int[]{
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0300e3, 0x7f0300eb, 0x7f0300ec, 0x7f0300ed,
            0x7f03021c
    };

    public static final int[] GradientColor = new int[]{
            0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510,
            0x01010511, 0x01010512, 0x01010513
    };

    public static final int[] GradientColorItem = new int[]{
            0x010101a5, 0x01010514
    };

    /**
     * Holds the same six values in the same order as `AnimatedStateListDrawable`, yet it has no
     * index constants of its own in this class.
     */
    public static final int[] StateListDrawable = new int[]{
            0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
    };

    /**
     * A single-entry array, so the only valid index into it is 0.
     */
    public static final int[] StateListDrawableItem = new int[]{
            0x01010199
    };

}
