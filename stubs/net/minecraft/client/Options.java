// Stand-in for net.minecraft.client.Options (Minecraft 1.21.1): the client settings the mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    /**
     * Empty in this stub, where the real options hold every key mapping of the game.
     */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Integer> fov() { return fov; }
    public CameraType getCameraType() { return cameraType; }
}
