/*
 * Turns a ShaderProgramBase entry into a GLES2 program. ShaderProgramBase.find calls link() on the
 * first lookup, which compiles both sources, links them and resolves each named attribute and
 * uniform into fixed 16-entry tables indexed by slot. bind() makes the program current and enables
 * its attributes, unbind() disables them, and the set methods upload uniforms through the slot
 * table. Every method issues GLES20 calls, so each must run on the thread whose GL context is
 * current.
 */
package mojo;

import android.opengl.GLES20;

import mojo.geom.Color4;
import mojo.geom.MatrixWriter;

// Linked GLES2 program with attribute and uniform locations indexed by slot.
public final class ShaderProgram extends ShaderProgramBase
{
    private int program;
    /**
     * Static and shared by every program, so setMatrix calls must not overlap across threads.
     */
    private static final float[] matrixScratch = new float[16];
    /**
     * A slot that no attribute or uniform names keeps -1 after link().
     */
    final int[] attribLocations = new int[16];
    final int[] uniformLocations = new int[16];

    @Override
    protected final void link()
    {
        // Guards on a nonzero handle; find() also stops a failed link from being retried through
        // its linked flag.
        if(program != 0) return; // already linked

        String vsSource = stringAt(vertexSourceIndex);
        String fsSource = stringAt(fragmentSourceIndex);

        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vsSource);
        int fs = 0;
        int p = 0;

        if(vs != 0)
        {
            fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fsSource);

            if(fs == 0)
            {
                // Each failure path deletes the shaders created so far and leaves p at 0.
                GLES20.glDeleteShader(vs);
                p = 0;
            }
            else
            {
                p = GLES20.glCreateProgram();

                if(p == 0)
                {
                    GLES20.glDeleteShader(vs);
                    GLES20.glDeleteShader(fs);
                    p = 0;
                }
                else
                {
                    GLES20.glAttachShader(p, vs);
                    GLES20.glAttachShader(p, fs);
                    GLES20.glLinkProgram(p);

                    final int LINK_STATUS = 0x8b82;

                    // Shared scratch buffer; only args[0] is read, straight after the query.
                    int[] args = Gl.tmpIds;

                    GLES20.glGetProgramiv(p, LINK_STATUS, args, 0);

                    if(args[0] != GLES20.GL_FALSE)
                    {
                        // Deleting after a successful link only flags the shaders, because GL
                        // keeps attached shaders until the program itself is deleted.
                        GLES20.glDeleteShader(vs);
                        GLES20.glDeleteShader(fs);
                    }
                    else
                    {
                        Platform.logInfo("Error linking program:\n" + GLES20.glGetProgramInfoLog(p));
                        GLES20.glDeleteProgram(p);
                        p = 0;
                    }
                }
            }
        }

        program = p;

        // Every entry is reset to -1 first, so slots this program does not name never hold an
        // older location.
        for(int i = 0; i < 16; i++)
        {
            attribLocations[i] = -1;
            uniformLocations[i] = -1;
        }

        for(int i = 0; i < attribNames.length; i++)
        {
            String name = attribNames[i];
            // The low byte of the packed entry is the slot, so 0x0302 maps to slot 2; slots must
            // be below 16.
            int slot = attribSlots[i] & 0xFF;

            attribLocations[slot] = GLES20.glGetAttribLocation(program, name);
        }

        for(int i = 0; i < uniformNames.length; i++)
        {
            String name = uniformNames[i];
            int slot = uniformSlots[i] & 0xFF;

            uniformLocations[slot] = GLES20.glGetUniformLocation(program, name);
        }
    }

    public final void bind()
    {
        GLES20.glUseProgram(program);

        for(int i = 0; i < attribNames.length; i++)
        {
            int slot = attribSlots[i] & 0xFF;
            GLES20.glEnableVertexAttribArray(attribLocations[slot]);
        }
    }

    private static int compileShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);

        if(shader == 0) return 0;

        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        // A failed compile is logged with its info log and returns 0, which link() treats as
        // failure.
        if(getCompileStatus(shader) == GLES20.GL_FALSE)
        {
            Platform.logInfo("Error compiling shader:\n" + GLES20.glGetShaderInfoLog(shader));

            GLES20.glDeleteShader(shader);

            return 0;
        }

        return shader;
    }

    public final void setColor(int slot, int argb)
    {
        // Example: 0x80FF0000 gives r 1.0, g 0, b 0 and a 128/255 ≈ 0.502; & 0xFF drops the sign
        // bits the shift brings in.
        float r = (float)((argb >> 0x10) & 0xFF) / 255.0f;
        float g = (float)((argb >> 0x08) & 0xFF) / 255.0f;
        float b = (float)((argb >> 0x00) & 0xFF) / 255.0f;
        float a = (float)((argb >> 0x18) & 0xFF) / 255.0f;

        setUniformVec4(slot, r, g, b, a);
    }

    public final void setColorFrom(int slot, Color4 c)
    {
        setUniformVec4(slot, c.r, c.g, c.b, c.a);
    }

    public final void setMatrix(int slot, MatrixWriter m)
    {
        int location = uniformLocations[slot];

        m.writeTo(matrixScratch);

        // GLES2 requires transpose to be false, so the matrix written into matrixScratch must
        // already be in column-major order.
        final boolean transpose = false;
        final int count = 1;

        GLES20.glUniformMatrix4fv(location, count, transpose, matrixScratch, 0);
    }

    public static void bindIndexBuffer(VertexBuffer mb)
    {
        // Binds to the element-array target, so later indexed draws read their indices from mb's
        // buffer.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mb.bufferId);
    }

    private static int getCompileStatus(int shader)
    {
        final int COMPILE_STATUS = 0x8b81;

        int[] args = Gl.tmpIds;

        GLES20.glGetShaderiv(shader, COMPILE_STATUS, args, 0);

        return args[0];
    }

    private void setUniformVec4(int slot, float a, float b, float c, float d)
    {
        // An unset slot has location -1, and GL ignores uniform uploads to location -1.
        int location = uniformLocations[slot];

        GLES20.glUniform4f(location, a, b, c, d);
    }

    public final void unbind()
    {
        for(int i = 0; i < attribNames.length; i++)
        {
            int slot = attribSlots[i] & 0xFF;
            GLES20.glDisableVertexAttribArray(attribLocations[slot]);
        }
    }
}
