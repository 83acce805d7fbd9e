/*
 * Holds one cutscene step's text, ids and fade steps; the three ids default to -1.
 */
package app.ui;

public final class CutsceneFrame {
    public String text;
    public short sfxId;
    public short animId;
    public short trackId;
    public short[] fadeSteps;
    
    public CutsceneFrame() {
        this.sfxId = -1;
        this.animId = -1;
        this.trackId = -1;
    }
}
