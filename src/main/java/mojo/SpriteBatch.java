package mojo;

/**
 * The default render state that {@link Gl} draws with: the "sprite" shader program from the
 * "shaders" asset, with the matrix in uniform slot 0, the colour in slot 1 and the texture in
 * slot 2.
 */
public final class SpriteBatch extends RenderState {
	final void init() {
		shader = ShaderProgram.find("sprite");
		prepare();
	}
}
