/*
 * Builds and draws the 2D heads-up layer over the 3D scene: two level/score panels across the top,
 * an optional centred message box, a dashboard strip along the bottom and, when enabled, up/down
 * touch arrows. Text is painted with an Android Canvas into bitmaps that are then uploaded as GL
 * textures, so setLevelText, setScore and setText repaint and re-upload only when their value
 * changes. All geometry is built once at construction as 16.16 fixed-point vertex,
 * texture-coordinate and index buffers in screen pixels. draw switches to a pixel-space
 * orthographic projection, renders each piece, and restores the matrices and depth/blend state;
 * reInit regenerates every texture name and re-uploads the images.
 */
package com.zalretra.lightracer3dbasic.renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;

import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerUtil;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.R;
import com.zalretra.xyzutils.FPMath;
import com.zalretra.xyzutils.ModelData3D;
import com.zalretra.xyzutils.S3DImporter;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.StringTokenizer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for LightRacer3D HUD (Heads-Up Display)
 */
public class HUDRenderer extends BaseRenderer
{
    private static final String TAG = "HUDRenderer";


    /**
     * Milliseconds an arrow keeps its pressed texture after a press; draw counts it down by the
     * frame delta.
     */
    private static final int ARROW_PRESSED_TIME = 300;

    /**
     * Size in pixels of both the message bitmap and the screen quad it is drawn on, so the texture
     * maps 1:1 to screen pixels.
     */
    private static final int TEXT_WIDTH = 256;
    private static final int TEXT_HEIGHT = 256;

    /**
     * Width of the dashboard model in its own units; initDash scales by width / 480 so the model
     * spans the screen.
     */
    private static final int DASH_MODEL_WIDTH = 480;


    /**
     * Vertical texture-coordinate step, in 16.16 fixed point, between successive dashboard
     * variants; initDash adds it to each v coordinate.
     */
    private static final int DASH_TEX_HEIGHT = FPMath.toFP(0.1173f);

    private IntBuffer topVertexBuffer;
    private ByteBuffer topIndexBuffer;
    private IntBuffer topTexBuffer;

    /**
     * -1 means no GL texture name yet; updateTopTexture generates one when it sees this value, and
     * reInit resets it to force that.
     */
    private int topTextureId = -1;

    /**
     * Pristine label artwork; curTopTex is repainted from it before each text draw so old text
     * does not linger.
     */
    private Bitmap cleanTopTex;
    private Bitmap curTopTex;
    private Canvas topTexCanvas;

    private IntBuffer textVertexBuffer;
    private ByteBuffer textIndexBuffer;
    private IntBuffer textTexBuffer;

    private int textTextureId = -1;

    private Bitmap textTex;
    private Canvas textCanvas;

    /**
     * Set by setText when a non-empty message is drawn; gates the message quad in draw.
     */
    private boolean showText = false;

    private String text = "";
    private String levelText = "";
    /**
     * Reused buffer holding the formatted score plus " pts", so score updates do not build a new
     * String.
     */
    private StringBuffer scoreText = new StringBuffer(13);

    private char[] scoreChars = new char[1];

    /**
     * Starts at -1 so the first setScore call with any non-negative score repaints.
     */
    private int lastScore = -1;

    private int dashTextureId;

    /**
     * Horizontal 16.16 scale applied to the dashboard model in draw.
     */
    private int dashScale;

    /**
     * Four texture-coordinate sets for the same dashboard mesh; draw picks one by its dashboard
     * argument.
     */
    private IntBuffer[] dashTexBuffer;
    private IntBuffer dashVertexBuffer;
    private ShortBuffer dashIndexBuffer;

    private int dashVertexCount;

    private IntBuffer upArrowVertexBuffer;
    private ByteBuffer upArrowIndexBuffer;
    private IntBuffer upArrowTexBuffer;

    private int upArrowTextureId;
    private int upArrowPressedTextureId;

    private IntBuffer downArrowVertexBuffer;
    private ByteBuffer downArrowIndexBuffer;
    private IntBuffer downArrowTexBuffer;

    private int downArrowTextureId;
    private int downArrowPressedTextureId;

    /**
     * Remaining milliseconds to show the pressed up-arrow texture; 0 shows the normal one.
     */
    private int upPressedTimeLeft;

    private int downPressedTimeLeft;

    private boolean screenButtonsEnabled;

    private GameResources gameResources;

    public HUDRenderer (Context context, GameResources gameResources, GL10 gl, int width, int height, boolean screenButtonsEnabled)
    {
        super(context);

        this.gameResources = gameResources;

        this.screenButtonsEnabled = screenButtonsEnabled;

        // gameResources must be assigned first, because initTop calls updateTopTexture, which uses
        // its paints.
        initTop(gl, width, height);
        initText(gl, width, height);
        initDash(gl, width, height);
        initArrows(gl, width, height);

        // Runs after the init methods because it uploads curTopTex and textTex, which initTop and
        // initText create, and it loads the dashboard and arrow textures that draw binds.
        reInit(gl, width, height);
    }

    public void setScreenButtonsEnabled(boolean screenButtonsEnabled)
    {
        // Takes effect on the next draw; while false, the world's pressed flags are left
        // unconsumed and the arrow timers do not count down.
        this.screenButtonsEnabled = screenButtonsEnabled;
    }

    /**
     * Initializes dashboard buffers, etc.
     *
     * @param gl GL10
     * @param width int
     * @param height int
     */
    private void initDash(GL10 gl, int width, int height)
    {
        // Loads the model named "Dashboard" from the raw dashboard resource; its vertex, index and
        // tex arrays feed the buffers below.
        ModelData3D dashModel = S3DImporter.importS3D(context.getResources().openRawResource(R.raw.dashboard)).get("Dashboard");

        dashVertexBuffer = createDirectIntBuffer(dashModel.vertices);
        dashIndexBuffer = createDirectShortBuffer(dashModel.indices);

        dashTexBuffer = new IntBuffer[4];
        // Variant 0 uses the model's own texture coordinates unchanged.
        dashTexBuffer[0] = createDirectIntBuffer(dashModel.tex);

        for(int i=1;i<4;i++)
        {
            // tc is the model's own array, so each pass shifts it further: when variant i is
            // created, every v value has been raised by i × DASH_TEX_HEIGHT.
            int[] tc = dashModel.tex;
            final int tcLength = tc.length;

            // Coordinates are (u, v) pairs, so only the odd indices, the v values, are shifted.
            for(int j=0;j<tcLength;j+=2)
            {
                tc[j+1] += DASH_TEX_HEIGHT;
            }

            dashTexBuffer[i] = createDirectIntBuffer(tc);
        }

        // Example: width 800 gives 800 / 480 ≈ 1.667, stored as a 16.16 value.
        dashScale = FPMath.toFP((float) width/ (float) DASH_MODEL_WIDTH);

        // Passed to glDrawElements in draw as the index count.
        dashVertexCount = dashModel.vertexCount;
    }

    private void initArrows(GL10 gl, int width, int height)
    {
        // All positions are 16.16 fixed point, so pixel values are shifted left by 16.
        final int width_fp = width << 16;
        final int height_fp = height << 16;

        final int ts = LightRacerConstants.ARROWS_HALF_SIZE << 16;

        final int x = LightRacerConstants.ARROWS_RIGHT_OFFSET << 16;
        final int y = LightRacerConstants.UP_ARROW_BOTTOM_OFFSET << 16;
        final int downY = LightRacerConstants.DOWN_ARROW_BOTTOM_OFFSET << 16;

        // Four x, y, z vertices (z stays 0) for a square centred at (width − ARROWS_RIGHT_OFFSET,
        // height − UP_ARROW_BOTTOM_OFFSET) with half-size ARROWS_HALF_SIZE, in the order top-left,
        // top-right, bottom-right, bottom-left in draw's downward-y space.
        int[] verts = new int[12];

        verts[0] = (width_fp - x) - ts;
        verts[1] = (height_fp - y) - ts;
        verts[3] = (width_fp - x) + ts;
        verts[4] = (height_fp - y) - ts;
        verts[6] = (width_fp - x) + ts;
        verts[7] = (height_fp - y) + ts;
        verts[9] = (width_fp - x) - ts;
        verts[10] = (height_fp - y) + ts;

        upArrowVertexBuffer = createDirectIntBuffer(verts);

        // Two triangles, 0-1-2 and 0-2-3; the unset entries default to 0.
        byte[] inds = new byte[6];

        inds[1] = 1;
        inds[2] = 2;
        inds[4] = 2;
        inds[5] = 3;

        upArrowIndexBuffer = createDirectByteBuffer(inds);

        final int one = 1 << 16;

        // UVs (0,0), (1,0), (1,1), (0,1) map the whole arrow image onto the quad in vertex order.
        int[] texCoords = new int[8];

        texCoords[2] = one;
        texCoords[4] = one;
        texCoords[5] = one;
        texCoords[7] = one;

        upArrowTexBuffer = createDirectIntBuffer(texCoords);

        // The same square, centred on DOWN_ARROW_BOTTOM_OFFSET instead; the index and UV arrays
        // are rebuilt identically for its own buffers.
        verts = new int[12];

        verts[0] = (width_fp - x) - ts;
        verts[1] = (height_fp - downY) - ts;
        verts[3] = (width_fp - x) + ts;
        verts[4] = (height_fp - downY) - ts;
        verts[6] = (width_fp - x) + ts;
        verts[7] = (height_fp - downY) + ts;
        verts[9] = (width_fp - x) - ts;
        verts[10] = (height_fp - downY) + ts;

        downArrowVertexBuffer = createDirectIntBuffer(verts);

        inds = new byte[6];

        inds[1] = 1;
        inds[2] = 2;
        inds[4] = 2;
        inds[5] = 3;

        downArrowIndexBuffer = createDirectByteBuffer(inds);

        texCoords = new int[8];

        texCoords[2] = one;
        texCoords[4] = one;
        texCoords[5] = one;
        texCoords[7] = one;

        downArrowTexBuffer = createDirectIntBuffer(texCoords);
    }

    /**
     * Initializes the top HUD buffers, texture, etc
     *
     * @param gl GL10
     * @param width int
     * @param height int
     */
    private void initTop(GL10 gl, int width, int height)
    {
        final int w = width << 16;
        final int h = height << 16;

        // Eight x, y, z vertices: a 150 × 45 pixel panel in the top-left corner and another in the
        // top-right corner.
        int[] verts = new int[24];

        // panel size: 150 x 45
        final int lh = 45 << 16;
        // Example: with width 480 the right panel runs from x 330 to 480; both panels span y 0 to
        // 45 in draw's top-down pixel space.
        final int lw = 150 << 16;

        // left panel
        // 0, 45
        verts[0] = 0;
        verts[1] = lh;
        verts[2] = 0;
        // 0, 0
        verts[3] = 0;
        verts[4] = 0;
        verts[5] = 0;
        // 150, 0
        verts[6] = lw;
        verts[7] = 0;
        verts[8] = 0;
        // 150, 45
        verts[9] = lw;
        verts[10] = lh;
        verts[11] = 0;


        // right panel
        // w - 150, 45
        verts[12] = w - lw;
        verts[13] = lh;
        verts[14] = 0;
        // w - 150, 0
        verts[15] = w - lw;
        verts[16] = 0;
        verts[17] = 0;
        // w, 0
        verts[18] = w;
        verts[19] = 0;
        verts[20] = 0;
        // w, 45
        verts[21] = w;
        verts[22] = lh;
        verts[23] = 0;


        final int one = 1 << 16;
        final int zero = 0;

        // The left panel samples the upper band of the label texture (v 0 to 0.343) and the right
        // panel a lower band (v 0.35 to 0.688), each across the full width.
        int[] texCoords = new int[16];


        // left panel
        // 0, .343
        texCoords[0] = zero;
        texCoords[1] = FPMath.toFP(0.343f);
        // 0, 0
        texCoords[2] = zero;
        texCoords[3] = zero;
        // 1, 0
        texCoords[4] = one;
        texCoords[5] = zero;
        // 1, .343
        texCoords[6] = one;
        texCoords[7] = FPMath.toFP(0.343f);

        // right panel
        // 0, .688
        texCoords[8] = zero;
        texCoords[9] = FPMath.toFP(0.688f);
        // 0, .35
        texCoords[10] = zero;
        texCoords[11] = FPMath.toFP(0.35f);
        // 1, .35
        texCoords[12] = one;
        texCoords[13] = FPMath.toFP(0.35f);
        // 1, .688
        texCoords[14] = one;
        texCoords[15] = FPMath.toFP(0.688f);


        // Triangles 0-1-2 and 0-2-3 for the left panel, 4-5-6 and 4-6-7 for the right; entries 0
        // and 3 stay 0.
        byte[] inds = new byte[12];

        inds[1] = 1;
        inds[2] = 2;

        inds[4] = 2;
        inds[5] = 3;

        inds[6] = 4;
        inds[7] = 5;

        inds[8] = 6;
        inds[9] = 4;
        inds[10] = 6;
        inds[11] = 7;

        topVertexBuffer = createDirectIntBuffer(verts);
        topIndexBuffer = createDirectByteBuffer(inds);
        topTexBuffer = createDirectIntBuffer(texCoords);

        // curTopTex must be a mutable ARGB copy because the Canvas draws into it; cleanTopTex
        // stays untouched as the source for every repaint.
        cleanTopTex = loadBitmap(context, R.drawable.top_labels_tex, Bitmap.Config.ARGB_8888);
        curTopTex = cleanTopTex.copy(Bitmap.Config.ARGB_8888, true);
        topTexCanvas = new Canvas(curTopTex);

        // Creates the GL texture, since topTextureId is still -1, and uploads the panels with the
        // current, initially empty, level and score text.
        updateTopTexture(gl);
    }

    /**
     * Repaints the label bitmap with the current levelText and scoreText, then uploads it to
     * topTextureId, first generating that name if it is -1.
     */
    private void updateTopTexture(GL10 gl)
    {
        int tw = cleanTopTex.getWidth();
        int th = cleanTopTex.getHeight();

        boolean allocTex = true;

        // Clears to transparent so alpha left over from the previous paint cannot show through the
        // fresh copy.
        curTopTex.eraseColor(0);

        topTexCanvas.drawBitmap(cleanTopTex, 0, 0, gameResources.basePaint);

        // Positions are fractions of the bitmap size: the level line falls in the band the left
        // panel samples and the score line in the right panel's band.
        topTexCanvas.drawText(levelText, tw * 0.03f, th * 0.201f, gameResources.levelInfoTextPaint);

        topTexCanvas.drawText(scoreText, 0, scoreText.length(), tw * 0.97f, th * 0.544f, gameResources.scoreInfoTextPaint);

        if(topTextureId == -1)
        {
            allocTex = true;

            int tex[] = new int[1];

            gl.glGenTextures(1, tex, 0);

            topTextureId = tex[0];
        }

        // Bound before setting parameters and uploading, because glTexParameter and texImage2D act
        // on the bound texture.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, topTextureId);

        if(allocTex)
        {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            // MODULATE multiplies the texture by the current colour, so the bitmap's alpha drives
            // the blending set up in draw.
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

            // Uploads the whole bitmap and allocates storage at its size.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, curTopTex, 0);
        }
        else
        {
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, curTopTex);
        }
    }

    /**
     * Initializes the text box buffers, canvas, etc.
     *
     * @param gl GL10
     * @param width int
     * @param height int
     */
    private void initText(GL10 gl, int width, int height)
    {
        // the text box is a fixed 256 x 256 texture centered on the screen

        int s = (TEXT_WIDTH / 2);

        // t is the left edge and, after the next two lines, s is the right edge; u and v are the
        // top and bottom. Example: a 480 × 320 screen gives x 112 to 368 and y 32 to 288 before
        // the 16.16 shift.
        int t = ((width / 2) - s) << 16;

        s += (width / 2);
        s <<= 16;

        int u = ((height / 2) - (TEXT_HEIGHT / 2)) << 16;

        int v = ((height / 2) + (TEXT_HEIGHT / 2)) << 16;

        int[] verts = new int[12];

        // Vertex order is bottom-left, top-left, top-right, bottom-right (y grows downward),
        // matching the UVs below so the bitmap's top row lands at the top.
        verts[0] = t;
        verts[1] = v;
        verts[2] = 0;

        verts[3] = t;
        verts[4] = u;
        verts[5] = 0;

        verts[6] = s;
        verts[7] = u;
        verts[8] = 0;

        verts[9] = s;
        verts[10] = v;
        verts[11] = 0;

        final int one = 1 << 16;
        final int zero = 0;

        int[] texCoords = new int[8];

        texCoords[0] = zero;
        texCoords[1] = one;

        texCoords[2] = zero;
        texCoords[3] = zero;

        texCoords[4] = one;
        texCoords[5] = zero;

        texCoords[6] = one;
        texCoords[7] = one;


        byte[] inds = new byte[6];

        inds[1] = 1;
        inds[2] = 2;

        inds[4] = 2;
        inds[5] = 3;

        textVertexBuffer = createDirectIntBuffer(verts);
        textIndexBuffer = createDirectByteBuffer(inds);
        textTexBuffer = createDirectIntBuffer(texCoords);

        // ARGB so that areas outside the rounded box stay transparent.
        textTex = Bitmap.createBitmap(TEXT_WIDTH, TEXT_HEIGHT, Bitmap.Config.ARGB_8888);
        textCanvas = new Canvas(textTex);
    }

    /**
     * Updates level info text string at top of the screen.
     *
     * @param leveltext String
     */
    public void setLevelText(String leveltext, GL10 gl)
    {
        // Skips the repaint and upload when the text is unchanged; a null argument throws
        // NullPointerException here.
        if(!leveltext.equals(levelText))
        {
            levelText = leveltext;

            updateTopTexture(gl);
        }
    }

    /**
     * Updates score info text string at top of the screen.
     *
     * @param score int
     * @param gl GL10
     */
    public void setScore(int score, GL10 gl)
    {
        // Repeated scores skip the repaint and upload entirely.
        if(score != lastScore)
        {
            final int size = LightRacerUtil.getSize(score);

            // Reallocated only when LightRacerUtil.getSize reports a different length, so getChars
            // fills an array of exactly that length and append(c) adds no stray characters.
            if(scoreChars.length != size)
            {
                scoreChars = new char[size];
            }

            char[] c = scoreChars;

            LightRacerUtil.getChars(score, size, c);

            StringBuffer sb = scoreText;

            // Empties the reused buffer in place before appending the new characters and the "
            // pts" suffix.
            sb.delete(0, sb.length());

            sb.append(c).append(" pts");

            updateTopTexture(gl);

            // Recorded after the upload so the next equal score is skipped.
            lastScore = score;
        }
    }

    /**
     * Updates the status text string
     *
     * @param text String
     * @param gl GL10
     */
    public void setText(String text, GL10 gl)
    {
        if(!this.text.equals(text))
        {
            // Clears the old box to transparent first, because drawTextBox paints only inside its
            // rounded rectangle.
            textTex.eraseColor(0);

            drawTextBox(textCanvas, text);

            updateTextTexture(gl);

            this.text = text;

            showText = true;

            // An empty string still clears and re-uploads the bitmap, but it hides the quad.
            if("".equals(text))
            {
                this.text = text;

                showText = false;
            }
        }
    }

    /**
     * Creates the message box. Formats text string into lines of text.
     *
     * @param canvas Canvas
     * @param text String
     */
    private void drawTextBox(Canvas canvas, String text)
    {
        if(text == null || "".equals(text))
        {
            return;
        }

        Paint textPaint = gameResources.textPaint;

        // StringTokenizer drops empty tokens, so consecutive newlines collapse and blank lines
        // vanish: "A\n\nB" gives two lines.
        StringTokenizer st = new StringTokenizer(text, "\n");

        int c = st.countTokens();

        // Text made only of newlines yields no tokens; it is drawn as one blank line, so lines[0]
        // starts empty rather than null.
        if(c == 0) c = 1;

        String[] lines = new String[c];
        lines[0] = "";

        int n = 0;

        while(st.hasMoreTokens())
        {
            lines[n] = st.nextToken();
            n++;
        }

        // find the widest line of text
        int w = 0;

        for(int i=0;i<c;i++)
        {
            int tw = (int) textPaint.measureText(lines[i]);

            if(tw > w) w = tw;
        }

        // figure out vertical bounds for the text lines and total height for the box (including padding)

        int textHeight =(int) (textPaint.descent() - textPaint.ascent());
        // Total height of the text block; together with the widest line it sizes the box around
        // the bitmap centre.
        int th = textHeight * c;

        // Padding in pixels added on every side of the text block.
        final int pad = 15;

        final int centerX = TEXT_WIDTH / 2;
        final int centerY = TEXT_HEIGHT / 2;

        // Example: a widest line of 100 and two lines of height 20 (th 40) give the box (63,
        // 93)-(193, 163) in the 256 × 256 bitmap.
        int tl = centerX - (w / 2) - pad;
        int tt = centerY - (th / 2) - pad;
        int tr = centerX + (w / 2) + pad;
        int tb = centerY + (th / 2) + pad;

        RectF rect = new RectF(tl, tt, tr, tb); // TODO: don't allocate here

        // draw background
        canvas.drawRoundRect(rect, 10f, 10f, gameResources.textBgPaint);

        // draw border
        canvas.drawRoundRect(rect, 10f, 10f, gameResources.textBorderPaint);

        // draw text
        tt = (int) (centerY - th / 2 - textPaint.ascent());
        // The first baseline is the top of the text block minus the ascent, which is negative, so
        // the glyph tops of line i start at centerY − th/2 + i × textHeight.
        for(int i=0;i<c;i++)
        {
            // x is the bitmap centre; where each line sits horizontally follows textPaint's
            // alignment.
            canvas.drawText(lines[i], centerX, tt + (i * textHeight), textPaint);
        }
    }


    /**
     * Updates text texture
     *
     * @param gl GL10
     */
    private void updateTextTexture(GL10 gl)
    {
        boolean allocTex = true;

        // Generates a name only on the first call or after reInit resets the id to -1.
        if(textTextureId == -1)
        {
            allocTex = true;

            int tex[] = new int[1];

            gl.glGenTextures(1, tex, 0);

            textTextureId = tex[0];
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textTextureId);

        if(allocTex)
        {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

            // Uploads the full 256 × 256 bitmap.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textTex, 0);
        }
        else
        {
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, textTex);
        }
    }

    /**
     * Renders the HUD
     *
     * @param gl GL10 instance
     * @param width int view width
     * @param height int view height
     * @param dashboard int dashboard texture index
     * @param renderFrameDelta int in milliseconds
     * @param world LightRacerWorld instance
     */
    public void draw(GL10 gl, int width, int height, int dashboard, int renderFrameDelta, LightRacerWorld world)
    {
        // disable things we never want HUD to use
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // Standard alpha blending, so the transparent parts of the bitmaps let the 3D scene show
        // through.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);

        // pixel matrix projection for HUD
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // Paired with the pops near the end, so the caller's 3D camera matrices are restored after
        // the HUD.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Pixel-space orthographic projection with top 0 and bottom height, so y grows downward
        // like Canvas coordinates and the vertex arrays above are in screen pixels.
        gl.glOrthox(0, width << 16, height << 16, 0, 0, 1);

        // identity modelview matrix for HUD
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, topTextureId);

        // All HUD quads are listed in clockwise screen order, and the front face is set again
        // before each element draw in this method.
        gl.glFrontFace(GL10.GL_CW);

        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, topTexBuffer);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, topVertexBuffer);
        // 12 indices: two triangles for each of the two top panels.
        gl.glDrawElements(GL10.GL_TRIANGLES, 12, GL10.GL_UNSIGNED_BYTE, topIndexBuffer);

        // text
        if(showText)
        {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textTextureId);

            gl.glFrontFace(GL10.GL_CW);

            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, textTexBuffer);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, textVertexBuffer);
            gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, textIndexBuffer);
        }

        // draw dash
        if(dashboard > -1)
        {
            // The dashboard is drawn opaque; blending is re-enabled after it for the arrows.
            gl.glDisable(GL10.GL_BLEND);

            gl.glPushMatrix();

            // Scales x only, so the 480-unit-wide model fills the screen width while its height
            // stays in pixels.
            gl.glScalex(dashScale, 1 << 16, 1 << 16);

            // With a y scale of 1, this places the model's origin 60 pixels above the bottom edge.
            gl.glTranslatex(0, ((height - 60) << 16), 0);

            gl.glBindTexture(GL10.GL_TEXTURE_2D, dashTextureId);

            gl.glFrontFace(GL10.GL_CW);

            // dashboard must be 0 to 3 to index the four UV sets built in initDash.
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, dashTexBuffer[dashboard]);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, dashVertexBuffer);
            gl.glDrawElements(GL10.GL_TRIANGLES, dashVertexCount, GL10.GL_UNSIGNED_SHORT, dashIndexBuffer);

            gl.glPopMatrix();

            gl.glEnable(GL10.GL_BLEND);
        }

        if(screenButtonsEnabled)
        {
            // The flag is consumed here, so each press restarts the 300 ms highlight once.
            if(world.upPressed)
            {
                world.upPressed = false;
                upPressedTimeLeft = ARROW_PRESSED_TIME;
            }

            if(world.downPressed)
            {
                world.downPressed = false;
                downPressedTimeLeft = ARROW_PRESSED_TIME;
            }

            int upArrowTex = upArrowTextureId;
            int downArrowTex = downArrowTextureId;

            // Example: with 16 ms frames the timer goes 300, 284, …, 12 and then clamps to 0, so
            // the pressed texture shows for 19 frames.
            if(upPressedTimeLeft > 0)
            {
                upPressedTimeLeft-=renderFrameDelta;
                if(upPressedTimeLeft<0)upPressedTimeLeft = 0;
                upArrowTex = upArrowPressedTextureId;
            }

            if(downPressedTimeLeft > 0)
            {
                downPressedTimeLeft-=renderFrameDelta;
                if(downPressedTimeLeft<0)downPressedTimeLeft = 0;
                downArrowTex = downArrowPressedTextureId;
            }

            // up arrow
            gl.glBindTexture(GL10.GL_TEXTURE_2D, upArrowTex);

            gl.glFrontFace(GL10.GL_CW);

            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, upArrowTexBuffer);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, upArrowVertexBuffer);
            gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, upArrowIndexBuffer);

            // down arrow
            gl.glBindTexture(GL10.GL_TEXTURE_2D, downArrowTex);

            gl.glFrontFace(GL10.GL_CW);

            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, downArrowTexBuffer);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, downArrowVertexBuffer);
            gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, downArrowIndexBuffer);
        }

        // Pops projection and then modelview, undoing the pushes at the top of this method.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();

        // restore states.
        gl.glDisable(GL10.GL_BLEND);
        // Blending is left off and depth testing on, whatever the state was before draw.
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    @Override
    public void reInit(GL10 gl, int width, int height)
    {
        // Resetting the ids to -1 makes updateTopTexture and updateTextTexture generate new names
        // and upload the current bitmaps.
        topTextureId = -1;
        textTextureId = -1;
        dashTextureId = -1;

        updateTopTexture(gl);
        updateTextTexture(gl);

        int[] textureArray = new int[5];

        // A single call names all five remaining textures; the array order fixes which field gets
        // which.
        gl.glGenTextures(5, textureArray, 0);

        dashTextureId = textureArray[0];
        upArrowTextureId = textureArray[1];
        downArrowTextureId = textureArray[2];
        upArrowPressedTextureId = textureArray[3];
        downArrowPressedTextureId = textureArray[4];

        loadTexture(gl, dashTextureId, R.drawable.dashboard_tex, Bitmap.Config.RGB_565, false);
        loadTexture(gl, upArrowTextureId, R.drawable.up_arrow_tex, Bitmap.Config.ARGB_8888, false);
        loadTexture(gl, downArrowTextureId, R.drawable.down_arrow_tex, Bitmap.Config.ARGB_8888, false);
        loadTexture(gl, upArrowPressedTextureId, R.drawable.up_arrow_pressed_tex, Bitmap.Config.ARGB_8888, false);
        loadTexture(gl, downArrowPressedTextureId, R.drawable.down_arrow_pressed_tex, Bitmap.Config.ARGB_8888, false);
    }


    /**
     * Releases renderer resources.
     */
    @Override
    public void release()
    {
        // Drops the buffer references and recycles the three bitmaps; draw and the text setters
        // use these fields afterwards, so release must be the last call.
        topVertexBuffer = null;
        topIndexBuffer = null;
        topTexBuffer = null;

        if(cleanTopTex != null) cleanTopTex.recycle();
        cleanTopTex = null;

        if(curTopTex != null) curTopTex.recycle();
        curTopTex = null;

        topTexCanvas = null;

        textVertexBuffer = null;
        textIndexBuffer = null;
        textTexBuffer = null;

        if(textTex != null) textTex.recycle();
        textTex = null;

        textCanvas = null;
        text = null;

        dashVertexBuffer = null;
        dashIndexBuffer = null;
        dashTexBuffer = null;

        upArrowIndexBuffer = null;
        upArrowTexBuffer = null;
        upArrowVertexBuffer = null;

        downArrowIndexBuffer = null;
        downArrowTexBuffer = null;
        downArrowVertexBuffer = null;

        levelText = null;
        scoreText = null;

        gameResources = null;
    }
}
