/*
 * Heads-up display drawn over the game. It shows a centre bar with item slots, two switch panels,
 * mirrored left and right cooldown bars with count icons, a segmented progress bar, a pair of
 * charge gauges and a stat counter that pops in when it changes. The owner pulls state from
 * GameScreen.unit through reset, refreshBars, refreshCounter and computePending. onUpdate then
 * animates the progress bar and gauges toward those targets, and paint draws everything. init
 * creates the sprites and gauges, and layout positions them, so both must run before paint.
 */
package game.entity;

import app.ui.ColorUtil;
import app.ui.MainScreen;
import app.ui.SwitchButton;
import mojo.EventListener;
import mojo.Figure;
import mojo.Font;
import mojo.GameBase;
import mojo.Image;
import mojo.IntMath;
import mojo.NumberFormatter;
import mojo.PooledNode;
import mojo.Renderer;
import mojo.Sprite3;
import mojo.Utf8TextBuilder;
import mojo.geom.Interpolator;
import mojo.geom.Matrix;
import mojo.util.SeededMath;
import mojo.widget.Container;
import mojo.widget.FillLayout;
import mojo.widget.LayoutParams;

public final class GameHud extends Container {
  public static final Matrix matrix = new Matrix();
  int flashStart;
  /**
   * Progress thresholds taken from a UnitData frame table. Segment i covers thresholds[i] * 100 up
   * to thresholds[i + 1] * 100.
   */
  protected short[] thresholds;
  int itemCount;
  private int centerBarX;
  private int centerBarY;
  private Sprite3 bar;
  private int leftColor;
  private int rightColor;
  private int timeBarWidth;
  private Sprite3 leftIcon;
  private Sprite3 rightIcon;
  private final Sprite3[] digitFrames = new Sprite3[10];
  private final Gauge fillLeft = new Gauge();
  private final Gauge fillRight = new Gauge();
  /**
   * For each slot, the low 16 bits hold a static figure id. The high 16 bits of the entry at index
   * itemCount hold the figure that paint animates after the slot count changes.
   */
  final int[] slotIds = new int[4];
  private final Gauge timeBar = new Gauge();
  SwitchButton leftPanel;
  SwitchButton rightPanel;
  private int segment;
  private int timeAcc;
  /**
   * Progress still to be added to timeAcc; onUpdate feeds it in a little at a time.
   */
  private int pendingDamage;
  private int segStart;
  private int segEnd;
  private int centerX;
  private int centerY;
  private Image textBox;
  private Sprite3 digits;
  int flags;
  private int lineHeight;
  private int lastMax;
  Figure leftSprite;
  private int barX;
  private int barY;
  int leftCooldown;
  Figure rightSprite;
  int rightCooldown;
  Sprite3 leftIndicator;
  Sprite3 rightIndicator;
  boolean showIndicators;
  int animStart;
  
  /**
   * Draws one side's bar figure, then the panel sprite tinted by cooldown state, then the count
   * icon if there is one. The right side reuses this by passing a mirrored matrix and mirrored x
   * positions.
   */
  private static void drawBar(Matrix matrix,Figure visual,int posX,int posY,int frame,Sprite3 icon,int iconX,int iconY,Sprite3 panel,int panelX,int panelY,int tick) {
    int tickCount = GameScreen.currentTime;
    matrix.setTranslation(posX,posY);
    visual.currentFrame = frame;
    visual.drawPart(0,matrix);
    int color;
    if(tickCount < tick) {
      // grey level fades from bright back to dim while the cooldown runs out
      int level = SeededMath.interpolateInt(51,255,tick - tickCount,12);
      // The same grey level is packed into all four colour bytes.
      color = level | (level << 24 | level << 16 | level << 8);
    } else {
      color = 858993459;
    }
    
    matrix.setTranslation(panelX,panelY);
    panel.setBlendMode(color);
    panel.applyMatrix(matrix);
    if(icon != null) {
      matrix.setTranslation(iconX,iconY);
      icon.applyMatrix(matrix);
    }
  }
  
  /**
   * Moves at most one segment per call and never past the last one. Segment bounds are
   * thresholds times 100. With thresholds 3 and 5 and timeAcc 400, the width is 100 * 412 / 200 =
   * 206. Returns true when a new segment starts.
   */
  private boolean advanceSegment(int amount) {
    this.timeAcc += amount;
    boolean returnValue = false;
    // The segment + 2 test keeps thresholds[segment + 1] in range, so the bar stops at the last
    // segment.
    if(this.timeAcc >= this.segEnd && this.segment + 2 < this.thresholds.length) {
      this.segment += 1;
      this.segStart = this.thresholds[this.segment] * 100;
      this.segEnd = this.thresholds[this.segment + 1] * 100;
      returnValue = true;
    }
    
    // A zero-length segment shows as full width.
    int width = 412;
    if(this.segEnd > this.segStart) {
      width = (this.timeAcc - this.segStart) * 412 / (this.segEnd - this.segStart);
    }
    
    this.timeBarWidth = width;
    this.timeBar.setPosition((float) this.timeBarWidth);
    return returnValue;
  }
  
  @Override
  public final void paint() {
    this.bar.drawAt((float) this.centerBarX,(float) this.centerBarY);
    int x = this.centerBarX + 65;
    int y = this.centerBarY + 23;
    int slotSpacing = 30;
    
    for(int i = 0; i < this.itemCount; ++i) {
      Figure.getFigure(this.slotIds[i] & 0xFFFF).drawPartAt(0,x,y);
      x += slotSpacing;
    }
    
    int tickCount = GameScreen.currentTime;
    if(tickCount >= this.animStart) {
      // After the last frame is drawn, animStart is pushed to Integer.MAX_VALUE, which stops the
      // animation until reset restarts it.
      Figure animFigure = Figure.getFigure(this.slotIds[this.itemCount] >> 16);
      int animFrame = tickCount - this.animStart;
      animFigure.drawPartAt(animFrame,x,y);
      if(animFrame >= animFigure.lastIndex) {
        this.animStart = Integer.MAX_VALUE;
      }
    }
    
    this.leftPanel.paint();
    this.rightPanel.paint();
    int viewWidth = GameBase.viewWidth;
    int viewHeight = GameBase.viewHeight;
    y = viewHeight - 15 - this.digits.getHeight();
    x = this.digits.getWidth() + 15;
    int iconY = viewHeight - 19 - 14;
    // Flag bit 1 draws the left bar and bit 2 draws the right one. The right bar uses a scale of
    // -1 on x so it mirrors the left.
    if((this.flags & 1) != 0) {
      matrix.setScale(1.0F,1.0F);
      drawBar(matrix,this.leftSprite,this.barX,this.barY,this.leftColor,this.leftIcon,x,iconY,this.digits,15,y,this.leftCooldown);
    }
    
    if((this.flags & 2) != 0) {
      matrix.setScale(-1.0F,1.0F);
      drawBar(matrix,this.rightSprite,viewWidth - this.barX,this.barY,this.rightColor,this.rightIcon,viewWidth - x,iconY,this.digits,viewWidth - 15,y,this.rightCooldown);
    }
    
    if(this.showIndicators) {
      y += 100;
      int indicatorInset = 103;
      this.leftIndicator.drawAligned(indicatorInset,y,5);
      this.rightIndicator.drawAligned(viewWidth - indicatorInset,y,6);
    }
    
    this.timeBar.paint();
    int elapsed = GameScreen.currentTime - this.flashStart;
    Image image = this.textBox;
    int cx = this.centerX;
    int cy = this.centerY;
    Interpolator in = (Interpolator) PooledNode.pool[25];
    
    int w = image.getWidth();
    int h = image.getHeight();
    // While elapsed is below the interpolator's end, the counter scales by the sampled curve;
    // after that it stays at 1. The translation keeps the scaled image centred on (centerX,
    // centerY).
    float scale = elapsed < in.endValue?IntMath.toScale(in.sample(elapsed)[0]):1.0F;
    Matrix matrix = ColorUtil.vecE;
    matrix.setUniformScale(scale);
    matrix.setTranslation(cx - (float) w * scale / 2.0F,cy - (float) h * scale / 2.0F);
    image.applyMatrix(matrix);
    this.fillLeft.paint();
    this.fillRight.paint();
  }
  
  /**
   * A change in slot count restarts the slot animation. The segment is set to level - 1 with an
   * empty range, so advanceSegment(0) always steps once into the player's level segment. When
   * isPlayer is false, the gauges jump to their values instead of animating.
   */
  final void reset(boolean isPlayer) {
    int slotCount = GameScreen.unit.slotCount;
    if(this.itemCount != slotCount) {
      this.itemCount = slotCount;
      this.animStart = GameScreen.currentTime;
    }
    
    Unit player = GameScreen.unit;
    this.segment = player.level;
    this.timeAcc = player.rank;
    this.pendingDamage = 0;
    --this.segment;
    this.segStart = 0;
    this.segEnd = 0;
    this.advanceSegment(0);
    if(!isPlayer) {
      Unit unit = GameScreen.unit;
      float capacity = unit.capacity;
      float charge = unit.charge;
      float base = Math.min(charge,capacity);
      float overflow = Math.max(charge - capacity,0.0F);
      // With capacity 100 and charge 130, the left gauge is 114 px wide and the overflow gauge is
      // 34.2 px.
      this.fillLeft.setPosition(base * 114.0F / capacity);
      this.fillRight.setPosition(overflow * 114.0F / capacity);
    }
  }
  
  @Override
  public final void onBoundsChanged() {
  }
  
  public final void setLeftEnabled(boolean enabled) {
    this.leftPanel.setChecked(enabled);
  }
  
  /**
   * Index 0 starts the left cooldown; any other index starts the right one. Each lasts 12 ticks
   * from now.
   */
  public final void startCooldown(int index) {
    int cooldownTicks = 12;
    if(index == 0) {
      this.leftCooldown = GameScreen.currentTime + cooldownTicks;
    } else {
      this.rightCooldown = GameScreen.currentTime + cooldownTicks;
    }
    
  }
  
  public final void setRightEnabled(boolean enabled) {
    this.rightPanel.setChecked(enabled);
  }
  
  @Override
  public final void onUpdate() {
    this.leftPanel.onUpdate();
    this.rightPanel.onUpdate();
    if(this.pendingDamage > 0) {
      // The step is a fraction of the segment length: 1/32 when the pending amount will reach
      // segEnd, 1/64 otherwise. For a segment from 200 to 500 that is 9 or 4, and it never exceeds
      // what is pending.
      int shift = this.timeAcc + this.pendingDamage >= this.segEnd?5:6;
      int step = this.segEnd - this.segStart >> shift;
      step = Math.min(this.pendingDamage,step);
      this.advanceSegment(step);
      this.pendingDamage -= step;
    }
    
    // When the gauges grow, the base gauge moves first and the overflow gauge waits for it. When
    // they shrink, the overflow gauge drains first.
    if(this.fillLeft.target - this.fillLeft.position >= 0.0F) {
      if(this.fillLeft.step()) {
        this.fillRight.step();
      }
    } else if(this.fillRight.step()) {
      this.fillLeft.step();
    }
    
  }
  
  public final void init() {
    this.layout = new FillLayout();
    this.setLayoutParams(LayoutParams.DEFAULT);
    this.bar = Sprite3.regionOf(2);
    this.leftPanel = new SwitchButton(3,false);
    this.leftPanel.addListener((EventListener) this);
    this.leftPanel.setInsets(30,40,40,26);
    this.leftPanel.setValues(805,804);
    this.rightPanel = new SwitchButton(4,true);
    this.rightPanel.addListener((EventListener) this);
    this.rightPanel.setInsets(30,30,40,40);
    this.rightPanel.setValues(791,790);
    // children for hit testing only: paint and onUpdate draw and step them themselves
    this.add(this.leftPanel);
    this.add(this.rightPanel);
    this.digits = Sprite3.regionOf(1);
    this.fillLeft.init(4,-8603715);
    this.fillRight.init(4,5259586);
    int tint = Renderer.premultiplyAlpha(1728053247,0);
    Sprite3 digitSheet = Sprite3.regionOf(3);
    digitSheet.setBlendMode(tint);
    // Index 9 holds the full sheet. Index i below it holds the first 14 * (i + 1) pixels, so a
    // count of n uses digitFrames[n - 1].
    this.digitFrames[9] = digitSheet;
    
    for(int i = 0; i < 9; ++i) {
      Sprite3 frame = digitSheet.subSprite(0,0,14 + i * 14,14);
      frame.setBlendMode(tint);
      this.digitFrames[i] = frame;
    }
    
    Font font = Font.byIndex(5);
    this.textBox = font.createImage();
    this.textBox.setBlendMode(-1055527);
    this.lineHeight = font.getAscent();
    // lastMax starts at -1, and refreshCounter always uses at least 1, so the first call always
    // sets the text.
    this.lastMax = -1;
    this.flashStart = -100;
    this.timeBar.init(5,-1055527);
    // The thresholds are read from the shared pool entry 564, so that entry must already be loaded
    // when init runs.
    this.thresholds = ((UnitData) PooledNode.pool[564]).frameTable;
  }
  
  @Override
  public final void handleEvent(int msgType,Object source,Object param) {
    GameScreen.current.handleEvent(msgType,source,param);
  }
  
  public final void layout() {
    int viewWidth = GameBase.viewWidth;
    int viewHeight = GameBase.viewHeight;
    this.setBounds(0,0,viewWidth,viewHeight);
    int centerX = viewWidth / 2;
    // Everything on the bottom row moves down 4 px while sound is muted.
    int baseY = viewHeight - 15 + (MainScreen.soundMuted ? 4 : 0);
    this.centerBarX = centerX - this.bar.getWidth() / 2;
    this.centerBarY = baseY - this.bar.getHeight();
    this.leftPanel.setBounds(0,0,96,94);
    this.rightPanel.setBounds(viewWidth - 100,0,100,94);
    int gaugeX = centerX + 68;
    int gaugeY = baseY - 45;
    // Both gauges share the same rectangle, so the overflow fill is drawn over the base fill.
    this.fillLeft.setBounds(gaugeX,gaugeY,114,17);
    this.fillRight.setBounds(gaugeX,gaugeY,114,17);
    // The progress bar is 412 px wide and centred, which matches the full width used by
    // advanceSegment.
    this.timeBar.setBounds(centerX - 206,baseY - 11,412,4);
    this.centerX = centerX + 0;
    this.centerY = baseY - 49;
    this.barX = 60;
    this.barY = viewHeight - 20 - 40;
  }
  
  /**
   * Sets gauge targets rather than positions, so onUpdate animates the change. A side's count is
   * charge divided by its cost, with the cost at least 1 and the count at most 10. For example,
   * charge 25 and leftCost 10 give 2 and the icon digitFrames[1]. A count of 0 removes the icon
   * and uses the dim colour.
   */
  final void refreshBars() {
    Unit unit = GameScreen.unit;
    int capacityValue = unit.capacity;
    float charge = unit.charge;
    float capacity = (float) capacityValue;
    float base = Math.min(charge,capacity);
    float overflow = Math.max(charge - capacity,0.0F);
    this.fillLeft.target = base * 114.0F / capacity;
    this.fillRight.target = overflow * 114.0F / capacity;
    int amount = (int) charge;
    int leftCount = Math.min(amount / Math.max(unit.leftCost,1),10);
    this.leftIcon = leftCount == 0?null:this.digitFrames[leftCount - 1];
    int rightCount = Math.min(amount / Math.max(unit.rightCost,1),10);
    this.rightIcon = rightCount != 0?this.digitFrames[rightCount - 1]:null;
    this.leftColor = leftCount > 0?-1:-12566464;
    this.rightColor = rightCount <= 0?-12566464:-1;
  }
  
  final void refreshCounter() {
    Unit unit = GameScreen.unit;
    int base = unit.baseStat();
    int current = Math.max(unit.currentStat(),1);
    // One colour marks a stat below base, another a stat above base, and -1 marks a stat equal to
    // base.
    int color = current < base?-2228224:(current > base?-16720384:-1);
    this.textBox.setBlendMode(color);
    Utf8TextBuilder builder = ColorUtil.hashCache;
    if(this.lastMax != current) {
      this.lastMax = current;
      builder.length = 0;
      NumberFormatter.format(builder,current);
      this.textBox.setText(builder,0);
      // The text is rebuilt only when the value changes; the pop animation also needs the screen
      // to be suspended.
      if(GameScreen.suspended) {
        this.flashStart = GameScreen.currentTime;
      }
    }
    
  }
  
  final void computePending() {
    int rank = GameScreen.unit.rank;
    // The target is the rank, capped at the last threshold and scaled by 100, minus the progress
    // already shown. For example, with a last threshold of 50, rank 12 and timeAcc 1000,
    // pendingDamage is 200.
    this.pendingDamage = Math.min(rank,this.thresholds[this.thresholds.length - 1]) * 100 - this.timeAcc;
  }
}
