package jp.welmerex.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The lyrics view class to display the lyrics of a specified song.
 * <br />
 * This view can run in three kinds of rendering mode: {@link SpLyricsType#TXT}, {@link SpLyricsType#LSY} and {@link SpLyricsType#WSY}.
 * {@link SpLyricsType#TXT} is simple text only. There is no entrainment toward music playback.
 * {@link SpLyricsType#LSY} synchronizes line by line, {@link SpLyricsType#WSY} synchronizes word by word.
 * When using a synchronized mode, {@code LyricsView} entrains music playback that is specified via {@link #setMediaPlayer(MediaController.MediaPlayerControl)}
 * and automatically renders lyrics, in {@link SpLyricsType#WSY} mode as often as every 50 milliseconds.
 * <br />
 * In synchronized modes, the target line will be centered when the target line changes.
 * If the user has scrolled the view, auto centering is disabled until the user taps a line.
 * Double tapping a line seeks the playback to that line.
 */
public class SpLyricsView extends ScrollView {

    // **************************************************************************************
    // public static final fields
    // **************************************************************************************

    /**
     * Refer to the {@link #setGravity(int)} value that represents a gravity value of LEFT edge.
     * Same as {@link android.view.Gravity#LEFT}.
     */
    public static final int DEFAULT_GRAVITY = 3;
    
    /**
     * The color of the shade under lyrics line.
     * Default is {@code 0xFF000000}
     * that means complete black opacity.
     */
    public static final int DEFAULT_SHADE_COLOR = 0xFF000000;

    /**
     * Refer to the {@link #setShadowLayer(float, float, float, int)} value that represents the horizontal offset of lyrics line shade.
     */
    public static final float DEFAULT_SHADE_DX = 0;

    /**
     * Refer to the {@link #setShadowLayer(float, float, float, int)} value that represents the vertical offset of lyrics line shade.
     */
    public static final float DEFAULT_SHADE_DY = 0;

    /**
     * Refer to the {@link #setShadowLayer(float, float, float, int)} value that represents a radius of lyrics line shade.
     */
    public static final float DEFAULT_SHADE_RADIUS = 0;

    /**
     * The color of synchronized word texts.
     * Default is {@code 0xFF00FFFF}
     * that means cyan opacity.
     */
    public static final int DEFAULT_OVER_TEXT_COLOR = 0xFF00FFFF;

    /**
     * The color of not yet synchronized word texts.
     * Default is {@code 0xFFE0E0E0}
     * that means light gray opacity.
     */
    public static final int DEFAULT_BASE_TEXT_COLOR = 0xFFE0E0E0;

    /**
     * Refer to the {@link #setTextSize(float)} value that represents a text size.
     * In this case, the value unit is sp and the value itself is {@code 14.0f}.
     */
    public static final float DEFAULT_TEXT_SIZE = 14.0f;


    // **************************************************************************************
    // private static final fields
    // **************************************************************************************

    private static final String LOG_TAG = "SpLyricsView";
    
    /**
     * These ids let the internal containers be identified in the view tree.
     */
    private static final int INTERNAL_BASE_CONTAINER_ID = 0x00FF0001;
    private static final int INTERNAL_LINE_CONTAINER_ID = 0x00FF0002;
    private static final int INTERNAL_HEADER_CONTAINER_ID = 0x00FF0003;
    private static final int INTERNAL_FOOTER_CONTAINER_ID = 0x00FF0004;
    
    private static final int REFRESH = 1;
    private static final int REFRESH_ONCE = 3;

    private static final long LSY_REFRESH_INTERVAL = 200l;
    private static final long WSY_REFRESH_INTERVAL = 50l;
    private static final long TXT_REFRESH_INTERVAL = 500l;

    private static final int DOUBLE_CLICKED = 2;


    // **************************************************************************************
    // private fields
    // **************************************************************************************

	private LinearLayout mBaseContainer;
	private FrameLayout mHeaderContainer;
	private LinearLayout mLineContainer;
	private FrameLayout mFooterContainer;
	private LinearLayout.LayoutParams mLineLayoutParams;

	private SpSong mSong;
	private ParsedLyrics mLyrics;
	private MediaController.MediaPlayerControl mPlayback;
	
	private boolean mPaused = true;
	private int mGravity = DEFAULT_GRAVITY;
    private int mShadowColor = DEFAULT_SHADE_COLOR;
    private float mShadowDx = DEFAULT_SHADE_DX;
    private float mShadowDy = DEFAULT_SHADE_DY;
    private float mShadowRadius = DEFAULT_SHADE_RADIUS;
    private int mBaseTextColor = DEFAULT_BASE_TEXT_COLOR;
    private int mOverTextColor = DEFAULT_OVER_TEXT_COLOR;
    private float mRawTextSize;
    private Typeface mTypeface;
    private int mStyleIndex = -1;
    private SpLyricsType mLyricsMode = SpLyricsType.WSY;
    
    private int mPreviousLineIdx;
    private int mCurrentLineIdx;

    private Handler mDrawHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case REFRESH:
                long next = refreshNow();
                queueNextRefresh(next);
                break;
            case REFRESH_ONCE:
                if( mPlayback != null ) {
                    setPosition(mPlayback.getCurrentPosition());
                }
                break;
            case DOUBLE_CLICKED:
                break;
            default:
                break;
            }
        }
    };

    private int mRefreshDivisor = 5;

    private boolean mUserIsScrolling;

    private int mAdditionalRefreshPosition = 0;

    private int mClickCount = 0;

    private Handler mDoubleClickHander;

    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the first move of a gesture is consumed; later events reach the ScrollView, so
            // it still scrolls. The flag blocks auto-centering until a tap clears it.
            if(!mUserIsScrolling && event.getAction() == MotionEvent.ACTION_MOVE) {
                mUserIsScrolling = true;
                return true;
            } else {
                return false;
            }
        }
    };

    private OnClickListener mOnLineClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if( v == null || mLyrics == null || mLyrics.start_times == null )
                return;
            // The tag is the line index set in setLyrics. Indexes beyond the parsed start times
            // are ignored.
            int token = (Integer) v.getTag();
            if( token >= mLyrics.start_times.length )
                return;
            // The first tap arms a 500 ms timer. If no second tap comes in time, it ends any
            // manual scroll and re-centers the current line. A second tap within the window
            // cancels the timer and seeks to the tapped line instead.
            if( mClickCount == 0 ) {
                ++mClickCount;
                mDoubleClickHander = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mUserIsScrolling = false;
                        setFocusOnLine(mCurrentLineIdx);
                        mClickCount = 0;
                        mDoubleClickHander.removeMessages(0);
                        mDoubleClickHander = null;
                    }
                }; 
                mDoubleClickHander.sendEmptyMessageDelayed(0, 500);
            } else {                
                if( mDoubleClickHander != null ) {
                    mDoubleClickHander.removeMessages(0);
                    mDoubleClickHander = null;
                }
                if( canRefreshLyricsWithPlayback() ) {
                    mPlayback.seekTo(mLyrics.start_times[token]);
                    // Seeking a paused player also starts it and the refresh loop, so a double tap
                    // always resumes playback.
                    if( !mPlayback.isPlaying() ) {
                        mPlayback.start();
                        start();
                    }
                }
                mClickCount = 0;
                mUserIsScrolling = false;
            }
        }
    };

    // **************************************************************************************
    // private inner classes
    // **************************************************************************************
    
    private static class ParsedLyrics {
        public int[][] time_table;
        public int[] start_times;
        public int[] end_times;
        public String[][] token_table;
        public SpLyricsType type;

        public ParsedLyrics(SpLyrics lyrics) {
            parse(lyrics);
        }

        public void clear() {
            time_table = null;
            start_times = end_times = null;
            token_table = null;
        }

        public void parse(SpLyrics lyrics) {
            this.type = lyrics.type;
            switch( type ) {
            case LSY:
                parseLsy((SpLsyLyrics)lyrics);
                return;
            case WSY:
                parseWsy((SpWsyLyrics)lyrics);
                return;
            }
            parseTxt(lyrics);
        }

        public void parseLsy(SpLsyLyrics lyrics) {
            final int time_tables = lyrics.times.length;
            token_table = new String[time_tables][];
            time_table = new int[time_tables][];
            start_times = new int[time_tables];
            end_times = new int[time_tables];

            for(int i = 0; i < time_tables; i++) {
                token_table[i] = new String[1];
                token_table[i][0] = lyrics.lines[i];

                time_table[i] = new int[2];
                time_table[i][0] = lyrics.times[i];
                // An LSY line lasts until the next line starts. The last line has no successor and
                // stays active until Integer.MAX_VALUE.
                if( i < time_tables - 1 ) {
                    time_table[i][1] = lyrics.times[i + 1];
                } else {
                    time_table[i][1] = Integer.MAX_VALUE;
                }

                start_times[i] = time_table[i][0];
                end_times[i] = time_table[i][1];
            }
        }

        public void parseTxt(SpLyrics lyrics) {
            final int time_tables = lyrics.lines.length;
            token_table = new String[time_tables][];
            time_table = new int[time_tables][];
            start_times = new int[time_tables];
            end_times = new int[time_tables];

            for(int i = 0; i < time_tables; i++) {
                token_table[i] = new String[1];
                token_table[i][0] = lyrics.lines[i];

                time_table[i] = new int[2];
                // TXT lines get zero times. Timing checks are skipped in TXT mode, and
                // canRefreshLyricsWithPlayback rejects the TXT type.
                time_table[i][0] = 0;
                time_table[i][1] = 0;

                start_times[i] = time_table[i][0];
                end_times[i] = time_table[i][1];
            }
        }

        public void parseWsy(SpWsyLyrics lyrics) {
            final int time_tables = lyrics.times.length;
            token_table = new String[time_tables][];
            time_table = new int[time_tables][];
            start_times = new int[time_tables];
            end_times = new int[time_tables];
            for(int i = 0; i < time_tables; i++) {
                // If a line has no tokens, its start_times entry stays 0. The previous line's end
                // time is then never set and also stays 0.
                final int lines = lyrics.tokens[i].length;
                token_table[i] = new String[lines];
                time_table[i] = new int[2 * lines];
                for(int j = 0; j < lines; j++) {
                    SpWsyLyrics.Token token = lyrics.tokens[i][j];
                    token_table[i][j] = token.token;
                    time_table[i][2 * j + 0] = token.start;
                    time_table[i][2 * j + 1] = token.end;
                    if( j == 0 ) {
                        start_times[i] = token.start;
                        // A WSY line ends where the next line's first token starts, not at its own
                        // last token. Gaps between lines therefore count as the earlier line. Only
                        // the final line ends at its last token's end.
                        if( i > 0 ) {
                            end_times[i-1] = start_times[i];
                        }
                    }
                    if( i == time_tables - 1 && j == lines - 1 ) {
                        end_times[i] = time_table[i][2 * j + 1];
                    }
                }
            }
        }

    }
    
    private static class LyricsLineView extends FrameLayout {

        public TextView over_text_view;
        public TextView base_text_view;
        public int start_time, end_time;
        public SpLyricsType lyrics_type;
        public SpLyricsType lyrics_mode;
        public String[] tokens;
        public int[] time_table;

        public LyricsLineView(Context context, ParsedLyrics lyrics, int idx) {
            super(context, null);
            this.lyrics_type = lyrics.type;
            this.lyrics_mode = lyrics_type;

            tokens = lyrics.token_table[idx];
            time_table = lyrics.time_table[idx];
            start_time = lyrics.start_times[idx];
            end_time = lyrics.end_times[idx];

            final FrameLayout.LayoutParams layout_params =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            
            String text = "";
            for(String t : tokens ) {
                text += t;
            }

            base_text_view = new TextView(context);
            base_text_view.setTextColor(DEFAULT_BASE_TEXT_COLOR);
            base_text_view.setEllipsize(null);
            base_text_view.setSingleLine();
            base_text_view.setShadowLayer(0, 0, 0, DEFAULT_SHADE_COLOR);
            base_text_view.setText(text);
            addView(base_text_view, layout_params);
            
            over_text_view = new TextView(context);
            over_text_view.setTextColor(DEFAULT_OVER_TEXT_COLOR);
            over_text_view.setEllipsize(null);
            over_text_view.setSingleLine();
            over_text_view.setText(text);
            over_text_view.setVisibility(View.GONE);
            addView(over_text_view, layout_params);
        }

        public void setActive(boolean flag) {
            over_text_view.setVisibility(flag ? View.VISIBLE : View.GONE);
        }

        public void setBaseTextColor(int color) {
            base_text_view.setTextColor(color);
        }

        public void setLyricsMode(SpLyricsType mode) {
            if( mode == lyrics_mode )
                return;
            // A line cannot be rendered in a finer mode than its own data supports. This depends
            // on the enum order in SpLyricsType: a requested mode declared after lyrics_type is
            // clamped down to lyrics_type.
            if( lyrics_type.compareTo(mode) < 0 ) {
                mode = lyrics_type;
            }
            lyrics_mode = mode;
        }

        public void setOverTextColor(int color) {
            over_text_view.setTextColor(color);
        }

        public int setPosition(int timer) {
             // TXT mode never highlights and returns 0. The caller therefore treats every line as
             // current and keeps the last one as mCurrentLineIdx.
             if( lyrics_mode == SpLyricsType.TXT ) {
                 setActive(false);
                 return 0;
             }
             // Returns -1 before the line, 1 after it and 0 while active. SpLyricsView.setPosition
             // relies on these signs.
             if( timer < start_time ) {
                 setActive(false);
                 return -1;
             }
             // end_time is inclusive, so a line stays active at exactly its end time. Where one
             // line's end equals the next line's start, both report active at that instant.
             if( timer > end_time ) {
                 setActive(false);
                 return 1;
             }
 
             // Active lyrics.
             Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
             paint.setTextSize(over_text_view.getTextSize());
             if( lyrics_mode == SpLyricsType.WSY ) {
                 int n = tokens.length;
                 
                 float x = 0;
                 String prefix = "";
                 String over_text = "";
                 for(int i = 0; i < n; i++) {
                     int a = time_table[i * 2 + 0];
                     int b = time_table[i * 2 + 1];
                     // Tokens are taken to be in time order, so the first token that starts after
                     // the timer ends the scan. Tokens already finished are added to the prefix
                     // and are highlighted in full.
                     if( a > timer ) {
                         break; // future token.
                     }
                     final String t = tokens[i];
                     if( timer <= b ) { // active token.
                         over_text = t;
                         // This is the fraction of the active token already sung, from 0 to 1. If
                         // a token has start == end, this divides 0 by 0 and x becomes NaN.
                         x = (float)(timer - a) / (float)(b - a);
                         break;
                     }
                     prefix += t;
                 }
                 float y = paint.measureText(prefix);
                 // The highlight width is the prefix width plus the measured width of the active
                 // token times its elapsed fraction. Example: a prefix of 100 px, an active token
                 // of 40 px and x = 0.25 give 110 px.
                 y += (int)(x * (paint.measureText(prefix + over_text) - y));
                 over_text_view.setEllipsize(null);
                 over_text_view.setWidth((int)y);
             }
             setActive(true);
             return 0;
        }

        public void setShadowLayer(float radius, float dx, float dy, int color) {
            base_text_view.setShadowLayer(radius, dx, dy, color);
        }

        public void setTextColorPair(int base, int over) {
            setBaseTextColor(base);
            setOverTextColor(over);
        }

        public void setTextSize(int unit, float size) {
            base_text_view.setTextSize(unit, size);
            over_text_view.setTextSize(unit, size);
        }

        public void setTypeface(Typeface tf) {
            base_text_view.setTypeface(tf);
            over_text_view.setTypeface(tf);
        }

        public void setTypeface(Typeface tf, int style) {
            base_text_view.setTypeface(tf, style);
            over_text_view.setTypeface(tf, style);
        }

    }


    // **************************************************************************************
    // public methods
    // **************************************************************************************

    public SpLyricsView(final Context context) {
        this(context, null);
    }

    public SpLyricsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        setSmoothScrollingEnabled(true);
        setVerticalScrollBarEnabled(false);
        setOnTouchListener(mOnTouchListener);
        mUserIsScrolling = false;

        float text_size = -1;
        int typeface = -1;
        int typeface_style = -1;
        int lyrics_mode = -1;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SpLyricsView);
        final int n = array.getIndexCount();
        for(int i = 0; i < n; i++) {
            int index = array.getIndex(i);
            switch( index ) {
            case R.styleable.SpLyricsView_android_textSize:
                // The XML size is read as pixels. -1 marks "not given", which makes the
                // constructor fall back to the sp default.
                text_size = array.getDimensionPixelSize(index,(int)text_size);
                break;
            case R.styleable.SpLyricsView_android_typeface:
                typeface = array.getInt(index, typeface);
                break;
            case R.styleable.SpLyricsView_android_textStyle:
                typeface_style = array.getInt(index, typeface_style);
                break;
            case R.styleable.SpLyricsView_android_gravity:
                mGravity = array.getInt(index, mGravity);
                break;
            case R.styleable.SpLyricsView_android_shadowColor:
                mShadowColor = array.getColor(index, mShadowColor);
                break;
            case R.styleable.SpLyricsView_android_shadowDx:
                mShadowDx = array.getFloat(index, mShadowDx);
                break;
            case R.styleable.SpLyricsView_android_shadowDy:
                mShadowDy = array.getFloat(index, mShadowDy);
                break;
            case R.styleable.SpLyricsView_android_shadowRadius:
                mShadowRadius = array.getFloat(index, mShadowRadius);
                break;
            // These attributes set the text color pair, not the shade: baseTextColor gives the base
            // color and overTextColor gives the over color.
            case R.styleable.SpLyricsView_baseTextColor:
                mBaseTextColor = array.getColor(index, mBaseTextColor);
                break;
            case R.styleable.SpLyricsView_overTextColor:
                mOverTextColor = array.getColor(index, mOverTextColor);
                break;
            case R.styleable.SpLyricsView_lyricsMode:
                lyrics_mode = array.getInt(index, lyrics_mode);
                break;
            }
        }
        array.recycle();
        if( text_size < 0 ) {
            setTextSize(DEFAULT_TEXT_SIZE);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
        }
        setTypefaceByIndex(typeface, typeface_style);
        setLyricsModeByIndex(lyrics_mode);

        mLineLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT);

        mBaseContainer = new LinearLayout(context);
        mBaseContainer.setId(INTERNAL_BASE_CONTAINER_ID);
        mBaseContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mBaseContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mHeaderContainer = new FrameLayout(context);
        mHeaderContainer.setId(INTERNAL_HEADER_CONTAINER_ID);
        mBaseContainer.addView(mHeaderContainer,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT));
        
        mLineContainer = new LinearLayout(context);
        mLineContainer.setId(INTERNAL_LINE_CONTAINER_ID);
        mLineContainer.setOrientation(LinearLayout.VERTICAL);
        mLineContainer.setGravity(mGravity);
        mBaseContainer.addView(mLineContainer,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT));

        mFooterContainer = new FrameLayout(context);
        mFooterContainer.setId(INTERNAL_FOOTER_CONTAINER_ID);
        mBaseContainer.addView(mFooterContainer,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                              ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Add view constant below the lyrics lines.
     * @param view
     */
    public void addFooterView(final View view) {
        // The footer holds at most one view, which replaces any earlier one.
        mFooterContainer.removeAllViews();
        mFooterContainer.addView(view);
    }

    /**
     * Add view constant above the lyrics lines.
     * @param view
     */
    public void addHeaderView(final View view) {
        // The header holds at most one view. Its height offsets the centering scroll.
        mHeaderContainer.removeAllViews();
        mHeaderContainer.addView(view);
    }

    /**
     * Clear lyrics on this {@code LyricsView}.<br />
     * @see #setSong(SpSong)
     */
    public void clear() {
        // Passing null empties the view of lyrics but keeps the player and the refresh loop.
        setSong(null);
    }

    /**
     * Return period of refresh anchor position in milliseconds.
     * Default is zero.
     */
    public int getAdditionalRefreshPosition() {
        return mAdditionalRefreshPosition;
    }

    /**
     * Return current rendering mode of the lyrics.<br />
     * Return {@link SpLyricsType#WSY} as default.<br />
     * @see #setLyricsMode(SpLyricsType)
     */
    public SpLyricsType getLyricsMode() {
        return mLyricsMode;
    }

    public SpLyricsType getLyricsType() {
        return mLyrics != null ? mLyrics.type : null;
    }

    /**
     * Return the {@link MediaController.MediaPlayerControl} object that specified this object to synchronize rendering.
     */
    public MediaController.MediaPlayerControl getMediaPlayer() {
        return mPlayback;
    }

    /**
     * Return the song whose lyrics are displayed in this view.
     * @return
     * Return {@code null} if no {@link SpSong} object is set.
     * @see #setSong(SpSong)
     */
    public SpSong getSong() {
        return mSong;
    }

    /**
     * Return the text size in pixels after applying the size specified via {@link #setTextSize(int, float)}
     * @see #setTextSize(int, float)
     */
    public float getTextSize() {
        return mRawTextSize;
    }

    /**
     * Returns true while a REFRESH is pending, which can be the case even if the player itself is
     * paused.
     */
    public boolean isGoingToBePlaying() {
        return mDrawHandler.hasMessages(REFRESH);
    }

    public boolean isPlaying() {
        return !mPaused;
    }

    public void removeFooterView() {
        mFooterContainer.removeAllViews();
    }

    public void removeHeaderView() {
        mHeaderContainer.removeAllViews();
    }

    /**
     * Set period in milliseconds to add animation refresh position for delaying.
     * Default is zero.
     * @param period in milliseconds
     */
    public void setAdditionalRefreshPosition(final int period) {
        mAdditionalRefreshPosition = period;
    }

    public void setFocusOnCurrentLine() {
        // Forget the previous line so that the next position update focuses the current line.
        mPreviousLineIdx = -1;
    }

    /**
     * Set the horizontal alignment of the lyrics lines.
     * Default is {@link #DEFAULT_GRAVITY}.
     * @param gravity
     * @see android.view.Gravity
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
        if( mLineContainer != null ) {
            mLineContainer.setGravity(mGravity);
        }
    }

    /**
     * On stage lyrics output.
     * @param lyrics
     */
    void setLyrics(SpLyrics lyrics) {
        // The old lines are removed even when lyrics is null, which is how clear() empties the
        // view.
        clearLyrics();
        if( lyrics == null ) {
            return;
        }
        mUserIsScrolling = false;
        mPreviousLineIdx = -1;
        mCurrentLineIdx = 0;
        scrollTo(0, 0);

        mLyrics = new ParsedLyrics(lyrics);
        final int time_tables = mLyrics.token_table.length;

        for(int i = 0; i < time_tables; i++) {
            LyricsLineView line = new LyricsLineView(getContext(), mLyrics, i);
            line.setTag(i);
            // The styling fields are copied onto each new line. Later setter calls must update the
            // existing lines as well, as the setters do.
            line.setTypeface(mTypeface, mStyleIndex);
            line.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRawTextSize);
            line.setTextColorPair(mBaseTextColor, mOverTextColor);
            line.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
            line.setOnClickListener(mOnLineClickListener);
            line.setLyricsMode(mLyricsMode);
            mLineContainer.addView(line, mLineLayoutParams);
        }
        queueOnceRefresh(50);
    }

    /**
     * Specify how to render synchronization lyrics of the song.
     * Default is {@link SpLyricsType#WSY}.
     * @param mode
     * @see SpLyricsType
     */
    public void setLyricsMode(final SpLyricsType mode) {
        mLyricsMode = mode == null ? SpLyricsType.WSY : mode;
        // The line container is null when this runs from the constructor, before the containers
        // exist.
        if( mLineContainer == null ) {
            return;
        }
        final int lines = mLineContainer.getChildCount();
        for(int i = 0; i < lines; i++) {
            LyricsLineView line = (LyricsLineView) mLineContainer.getChildAt(i);
            if( line != null ) {
                line.setLyricsMode(mLyricsMode);
            }
        }
        queueOnceRefresh(50);
    }

    /**
     * Set the playback that lyrics rendering follows automatically.
     * @param player playback control to follow
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mPlayback = player;
    }

    public void setPosition(int pos) {
        if( mLineContainer == null || mLyrics == null || mLyrics.time_table == null )
            return;
        final int lines = mLyrics.time_table.length;
        int r = 0;
        for(int i = 0; i < lines; i++) {
            // Assumes the container holds exactly one LyricsLineView per parsed line, in the same
            // order, as setLyrics builds it. A foreign child would break the cast.
            LyricsLineView line = (LyricsLineView) mLineContainer.getChildAt(i);
            r = line.setPosition(pos);
            // If the playback is before the first line, focus goes back to the top once.
            // mPreviousLineIdx is set to -1 so this does not repeat on every refresh.
            if( i == 0 && r < 0 ) {
                if( mPreviousLineIdx >= 0 ) {
                    mPreviousLineIdx = -1;
                    mCurrentLineIdx = 0;
                    setFocusOnLine(line);
                }
            }
            else if( r == 0 ) {
                mCurrentLineIdx = i;
                if( mPreviousLineIdx != mCurrentLineIdx ) {
                    setFocusOnLine(line);
                    mPreviousLineIdx = mCurrentLineIdx;
                }
            }
        }
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        mShadowRadius = radius;
        mShadowDx = dx;
        mShadowDy = dy;
        mShadowColor = color;
        if( mLineContainer == null || mLyrics == null ) 
            return;
        final int lines = mLineContainer.getChildCount();
        for(int i = 0; i < lines; ++i) {
            LyricsLineView line = (LyricsLineView) mLineContainer.getChildAt(i);
            if( line == null ) {
                continue;
            }
            line.setShadowLayer(radius, dx, dy, color);
        }
    }

    /**
     * Specify the song whose lyrics are displayed.
     * @param song set of text lyrics or lyrics data for entrainment.
     * @see SpLyricsType
     */
    void setSong(SpSong song) {
        mSong = song;
        setLyrics(mSong == null ? null : mSong.getLyrics());
    }

    /** Set the color of lyrics token.
     *  Lyrics tokens not synchronized yet are colored by base color.
     *  Synchronized tokens are colored by over color.
     * @param base the color before synchronized
     * @param over the color after synchronized
     */
    public void setTextColorPair(int base, int over) {
        mBaseTextColor = base;
        mOverTextColor = over;
        if( mLineContainer == null || mLyrics == null ) 
            return;
        final int lines = mLineContainer.getChildCount();
        for(int i = 0; i < lines; ++i) {
            LyricsLineView line = (LyricsLineView) mLineContainer.getChildAt(i);
            if( line != null ) {
                line.setTextColorPair(base, over);
            }
        }
    }


    /**
     * Set the default text size to the given value, interpreted as "scaled
     * pixel" units.  This size is adjusted based on the current density and
     * user font size preference.  This value unit is sp.
     *
     * {@link #getTextSize()} will return the value in pixels which corresponds
     * to the size specified in {@code sp}.
     *
     * @param size The scaled pixel size.
     */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Set the default text size to a given unit and value. See {@link
     * TypedValue} for the possible dimension units.<br />
     * {@link #getTextSize()} will return the value in pixels which corresponds
     * to the size specified in {@code size}.
     *
     * @param unit The desired dimension unit.
     * @param size
     *        The desired size in the given units.
     */
    public void setTextSize(int unit, float size) {
        Context context = getContext();
        Resources res;
        if (context == null) {
            res = Resources.getSystem();
        } else {
            res = context.getResources();
        }
        final float old = mRawTextSize;
        mRawTextSize = TypedValue.applyDimension(unit, size, res.getDisplayMetrics());
        if( mLineContainer != null && mLyrics != null ) {
            // A change of size rebuilds every line through setSong, because line views are created
            // with their styling. This also resets the scroll and the focus state.
            if( old != mRawTextSize ) {
                setSong(mSong);
            }
        }
    }

    /**
     * Apply specified typeface to later render lyrics.
     * @see #setTypeface(Typeface, int)
     */
    public void setTypeface(Typeface tf) {
        mTypeface = tf;
        if( mLineContainer != null && mLyrics != null ) {
            final int lines = mLineContainer.getChildCount();
            for(int i = 0; i < lines; ++i) {
                LyricsLineView line = (LyricsLineView) mLineContainer.getChildAt(i);
                if( line != null ) {
                    line.setTypeface(tf);
                }
            }
        }
    }

    /**
     * Apply specified typeface and style to later render lyrics.
     * @see #setTypeface(Typeface)
     */
    public void setTypeface(Typeface tf, int style) {
        mTypeface = tf;
        mStyleIndex = style;
        if( mLineContainer != null && mLyrics != null ) {
            final int lines = mLineContainer.getChildCount();
            for(int i = 0; i < lines; ++i) {
                LyricsLineView line = (LyricsLineView) mLineContainer.getChildAt(i);
                if( line != null ) {
                    line.setTypeface(tf, style);
                }
            }
        }
    }

    /**
     * Start auto entrainment with playback.
     * Should be call on onStart in the client classes parent lifecycle.
     * @see #stop()
     */
    public void start() {
        mPaused = false;
        queueNextRefresh(1);
    }

    /**
     * Stop auto entrainment.
     * Should be call on onStop in the client classes parent lifecycle.
     * @see #start()
     */
    public void stop() {
        mPaused = true;
        mDrawHandler.removeMessages(REFRESH);
    }


    // **************************************************************************************
    // package private methods (for views)
    // **************************************************************************************

    void clearLyrics() {
        if( mLyrics != null ) {
            mLyrics.clear();
            mLyrics = null;
        }
        mLineContainer.removeAllViews();
    }

    void setFocusOnLine(int id) {
        setFocusOnLine((LyricsLineView) mLineContainer.getChildAt(id));
    }

    void setFocusOnLine(View view) {
        if( view == null || mUserIsScrolling )
            return;
        // Focusing is skipped without a player, or unless both the mode and the lyrics type are
        // synchronized.
        if( !canRefreshLyricsWithPlayback() )
            return;
        int first = view.getTop();
        int middle = first + view.getHeight()/2;
        int height = getHeight();
        int padding = getPaddingTop();
        // Scrolls so that the middle of the line sits at the middle of the padded viewport. The
        // header height is added because line tops are measured inside mLineContainer, which sits
        // below the header.
        int center = middle - (height - padding - getPaddingBottom()) / 2;
        smoothScrollTo(0, center + (mHeaderContainer != null ? mHeaderContainer.getHeight() : 0) );
    }

    boolean hasLyrics() {
        return mLyrics != null;
    }


    // **************************************************************************************
    // private methods
    // **************************************************************************************

    private boolean canRefreshLyricsWithPlayback() {
        if( mPlayback == null ) {
            return false;
        }
        switch( getLyricsMode() ) {
        case LSY:
        case WSY:
            break;
        default:
            return false;
        }
        // Switching on a null type throws. Callers reach this only with lyrics present, through
        // taps or after a player check.
        switch( getLyricsType() ) {
        case LSY:
        case WSY:
            return true;
        }
        return false;
    }

    private long getNextLsyDelayMills() {
        final long timer = mPlayback.getCurrentPosition();
        long mills = LSY_REFRESH_INTERVAL;
        final int lines = mLyrics.time_table.length;
        for(int i = 0; i < lines; i++) {
            int[] table = mLyrics.time_table[i];
            final int n = table.length;
            for(int j = 0; j < n; j += 2) {
                final int a = table[j + 0];
                final int b = table[j + 1];
                // The break leaves only the inner loop, so later lines are still scanned and the
                // last matching pair wins. The range is half open, so a timer equal to an end time
                // matches nothing.
                if( a <= timer && timer < b ) {
                    mills = ((long)b) - timer;
                    break;
                }
            }
        }
        return mills;
    }

    private long getNextWsyDelayMills() {
        final long timer = mPlayback.getCurrentPosition();
        long mills = WSY_REFRESH_INTERVAL;
        final int lines = mLyrics.time_table.length;
        for(int i = 0; i < lines; i++) {
            int[] table = mLyrics.time_table[i];
            final int n = table.length;
            for(int j = 0; j < n; j += 2) {
                final int a = table[j + 0];
                final int b = table[j + 1];
                if( a <= timer && timer < b ) {
                    // Dividing by mRefreshDivisor (5) gives several redraws inside one token, so
                    // the highlight grows smoothly instead of jumping at the token's end. If no
                    // token spans the timer, the 50 ms default is kept.
                    mills = (((long)b) - timer)/mRefreshDivisor;
                    break;
                }
            }
        }
        return mills;
    }

    /**
     * Prefers the context's display metrics. Without a context it uses the system metrics, as
     * setTextSize does.
     */
    public static float getScaledDensity(Context context) {
        Resources res;
        if (context == null) {
            res = Resources.getSystem();
        } else {
            res = context.getResources();
        }
        return res.getDisplayMetrics().scaledDensity;
    }

    
    // **************************************************************************************
    // private methods
    // **************************************************************************************

    private void queueNextRefresh(long delay) {
        // While paused nothing is queued, so stop() followed by a late refreshNow cannot restart
        // the loop.
        if (!mPaused) {
            Message message = mDrawHandler.obtainMessage(REFRESH);

            // Older pending refreshes are removed first, so only one REFRESH is ever queued.
            // Calling start() repeatedly therefore does not speed up the loop.
            mDrawHandler.removeMessages(REFRESH);
            mDrawHandler.sendMessageDelayed(message, delay);
        }
    }

    private void queueOnceRefresh(long delay) {
        // REFRESH_ONCE redraws a single frame from the player's position, whether or not it is
        // playing. It is sent 50 ms later so that the new line views exist first.
        Message message = mDrawHandler.obtainMessage(REFRESH_ONCE);

        mDrawHandler.removeMessages(REFRESH_ONCE);
        mDrawHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Integer values of the typeface and lyricsMode XML attributes. Some values overlap between
     * the two sets, which is harmless because each set is only used in its own switch.
     */
    private static final int SERIF = 0x2;
    
    private static final int WSY = 0x3;

    private static final int LSY = 0x2;

    private static final int TXT = 0x1;

    private static final int MONOSPACE = 0x3;

    private static final int SANS = 0x1;

    private long refreshLsy(final long timer) {
        // The offset shifts only the position that is drawn, not the refresh schedule. This lets
        // the highlight run ahead of or behind the audio.
        final long position = timer + mAdditionalRefreshPosition;
        setPosition((int) position);
        // Wakes on the next 200 ms boundary of the playback clock, or sooner when the active line
        // ends. Example: at 1130 ms the boundary term is 70, and a line ending at 1150 gives 20,
        // so the next refresh runs after 20 ms.
        final long next = Math.min(LSY_REFRESH_INTERVAL - (timer % LSY_REFRESH_INTERVAL), getNextLsyDelayMills());
        return next;
    }

    private long refreshNow() {
        long position = 0;
        long duration = 0;
        boolean canRefresh = false;
        if( mPlayback != null ) {
            position = mPlayback.getCurrentPosition();
            duration = mPlayback.getDuration();
            canRefresh = mPlayback.isPlaying();
        }
        long next = TXT_REFRESH_INTERVAL;
        // Without a valid position and duration, or while the player is not playing, the loop
        // keeps polling every 500 ms. It is never stopped, so it resumes once playback starts.
        if (position < 0 || duration <= 0) {
            return next;
        }

        if( !canRefresh || !hasLyrics() ) {
            return next;
        }

        // WSY data in LSY mode falls through to the LSY case and is refreshed on the line grid. In
        // TXT mode no rendering happens, and the 500 ms poll continues.
        switch( mLyrics.type ) {
        case WSY:
            if( mLyricsMode == SpLyricsType.WSY ) {
                next = refreshWsy(position);
                break;
            }
            if( mLyricsMode != SpLyricsType.LSY ) {
                break;
            }
            // LSY mode on WSY lyrics is rendered line by line.
        case LSY:
            if( mLyricsMode == SpLyricsType.WSY || mLyricsMode == SpLyricsType.LSY ) {
                next = refreshLsy(position);
                break;
            }
            break;
        default:
            break;
        }
        return next;
    }

    private long refreshWsy(final long timer) {
        final long position = timer + mAdditionalRefreshPosition;
        final long delay =  WSY_REFRESH_INTERVAL; 
        setPosition((int) position);
        // Same rule at a 50 ms grid, but the time left in the active token is divided by
        // mRefreshDivisor. Example: at 1130 ms the grid term is 20, and a token ending at 1230
        // gives 100 / 5 = 20.
        final long next = Math.min(delay - (timer % delay), getNextWsyDelayMills());
        return next;
    }

    /**
     * Index values follow the lyricsMode attribute. Any unknown value, including -1 for "not
     * given", selects WSY.
     */
    private void setLyricsModeByIndex(int index) {
        switch( index ) {
        case LSY:
            mLyricsMode = SpLyricsType.LSY;
            break;
        case TXT:
            mLyricsMode = SpLyricsType.TXT;
            break;
        case WSY:
        default:
            mLyricsMode = SpLyricsType.WSY;
        }
    }

    /**
     * Unknown indexes leave the typeface null, so the platform default is used. A style of -1 is
     * passed through unchanged.
     */
    private void setTypefaceByIndex(int index, int style) {
        switch( index ) {
        case SANS:
            mTypeface = Typeface.SANS_SERIF;
            break;
        case SERIF:
            mTypeface = Typeface.SERIF;
            break;
        case MONOSPACE:
            mTypeface = Typeface.MONOSPACE;
            break;
        default:
            mTypeface = null;
        }
        mStyleIndex = style;
    }
    
}
