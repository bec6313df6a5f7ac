/*
 * Keeps an offscreen framebuffer that draws into one layer at a time of an eight-layer texture
 * array, and swaps a pair of single-channel float textures between layers. Call resize first, then
 * begin, then layer for each index. Each layer call hands back the texture written at the previous
 * index, so the shader can read it while writing the other texture.
 */
package local.thaumicstrike.client;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL32C;

/** 玻璃分层渲染目标：8 层 RGBA16F 纹理数组与两张交替使用的 R32F 历史纹理。 */
public final class GlassLayers implements AutoCloseable {
    /**
     * The two history textures take turns as attachment 1. When fbo is zero, no GPU objects are
     * held.
     */
    public static final int COUNT=8; private final int[] history=new int[2]; private int fbo,layers,depth,width,height;
    /**
     * An R32F target keeps only the first component, so clearing with EMPTY_DEPTH fills history
     * with 1024 and clearing with FIRST fills it with 0.
     */
    private static final float[] EMPTY={1,1,1,1024},FIRST={0,0,0,0},FAR={1},EMPTY_DEPTH={1024,0,0,0};
    private static final int[] OUTPUTS={GL32C.GL_COLOR_ATTACHMENT0,GL32C.GL_COLOR_ATTACHMENT1};
    /**
     * Reallocates only when the size changes or nothing is allocated yet. Calling close first
     * frees the old objects. Nearest filtering makes samples return exact texels.
     */
    public void resize(int w,int h){if(width==w&&height==h&&fbo!=0)return;close();width=w;height=h;for(int i=0;i<2;i++){history[i]=GL32C.glGenTextures();GL32C.glBindTexture(GL32C.GL_TEXTURE_2D,history[i]);GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D,0,GL32C.GL_R32F,w,h,0,GL32C.GL_RED,GL32C.GL_FLOAT,(ByteBuffer)null);GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D,GL32C.GL_TEXTURE_MIN_FILTER,GL32C.GL_NEAREST);GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D,GL32C.GL_TEXTURE_MAG_FILTER,GL32C.GL_NEAREST);}
        layers=GL32C.glGenTextures();GL32C.glBindTexture(GL32C.GL_TEXTURE_2D_ARRAY,layers);GL32C.glTexImage3D(GL32C.GL_TEXTURE_2D_ARRAY,0,GL32C.GL_RGBA16F,w,h,COUNT,0,GL32C.GL_RGBA,GL32C.GL_FLOAT,(ByteBuffer)null);GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D_ARRAY,GL32C.GL_TEXTURE_MIN_FILTER,GL32C.GL_NEAREST);GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D_ARRAY,GL32C.GL_TEXTURE_MAG_FILTER,GL32C.GL_NEAREST);
        // If the framebuffer is incomplete, this throws after the fields already hold the new
        // handles, so close can still free them.
        depth=GL32C.glGenRenderbuffers();GL32C.glBindRenderbuffer(GL32C.GL_RENDERBUFFER,depth);GL32C.glRenderbufferStorage(GL32C.GL_RENDERBUFFER,GL32C.GL_DEPTH_COMPONENT24,w,h);fbo=GL32C.glGenFramebuffers();GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER,fbo);GL32C.glFramebufferRenderbuffer(GL32C.GL_FRAMEBUFFER,GL32C.GL_DEPTH_ATTACHMENT,GL32C.GL_RENDERBUFFER,depth);GL32C.glFramebufferTexture2D(GL32C.GL_FRAMEBUFFER,GL32C.GL_COLOR_ATTACHMENT1,GL32C.GL_TEXTURE_2D,history[0],0);GL32C.glFramebufferTextureLayer(GL32C.GL_FRAMEBUFFER,GL32C.GL_COLOR_ATTACHMENT0,layers,0,0);GL32C.glDrawBuffers(OUTPUTS);if(GL32C.glCheckFramebufferStatus(GL32C.GL_FRAMEBUFFER)!=GL32C.GL_FRAMEBUFFER_COMPLETE)throw new IllegalStateException("Glass MRT framebuffer incomplete");}
    /**
     * Zeroes history[1], so layer 0 reads zeros from the texture it is handed.
     */
    public void begin(){GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER,fbo);GL32C.glViewport(0,0,width,height);GL32C.glFramebufferTexture2D(GL32C.GL_FRAMEBUFFER,GL32C.GL_COLOR_ATTACHMENT1,GL32C.GL_TEXTURE_2D,history[1],0);GL32C.glClearBufferfv(GL32C.GL_COLOR,1,FIRST);}
    /**
     * Example: index 0 writes history[0] and returns history[1], which begin zeroed. Index 1
     * writes history[1] and returns history[0], which holds layer 0's output.
     */
    public int layer(int index){GL32C.glFramebufferTexture2D(GL32C.GL_FRAMEBUFFER,GL32C.GL_COLOR_ATTACHMENT1,GL32C.GL_TEXTURE_2D,history[index&1],0);GL32C.glFramebufferTextureLayer(GL32C.GL_FRAMEBUFFER,GL32C.GL_COLOR_ATTACHMENT0,layers,0,index);GL32C.glClearBufferfv(GL32C.GL_COLOR,0,EMPTY);GL32C.glClearBufferfv(GL32C.GL_COLOR,1,EMPTY_DEPTH);GL32C.glClearBufferfv(GL32C.GL_DEPTH,0,FAR);return history[(index&1)^1];}
    public int texture(){return layers;}
    /**
     * Zeroing every field makes a repeated close do nothing and makes the next resize rebuild.
     */
    @Override public void close(){if(fbo!=0){GL32C.glDeleteFramebuffers(fbo);GL32C.glDeleteRenderbuffers(depth);GL32C.glDeleteTextures(layers);for(int t:history)GL32C.glDeleteTextures(t);}width=height=depth=layers=fbo=history[0]=history[1]=0;}
}
