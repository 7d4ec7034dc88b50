/*
 * Stand-in for the FullScreen class of the Processing fullscreen library, which no package
 * registry serves. It holds only the members that MuddySandGame calls: enter() makes the sketch's
 * window fill the screen, switching the display to the resolution given to setResolution where
 * the device allows a display change; leave() puts the window and the display back as they were;
 * with shortcuts enabled, Alt+Enter in the window toggles between the two.
 */
package fullscreen;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import processing.core.PApplet;

public class FullScreen {

PApplet applet;
int resolutionWidth, resolutionHeight;
boolean shortcutsEnabled;
// the display mode to go back to, when enter() changed it
DisplayMode windowedMode;

public FullScreen(PApplet applet)
{
  this.applet = applet;
  applet.addKeyListener(new KeyAdapter() {
    public void keyPressed(KeyEvent e)
    {
      if(shortcutsEnabled && e.isAltDown() && e.getKeyCode() == KeyEvent.VK_ENTER)
      {
        if(device().getFullScreenWindow() == FullScreen.this.applet.frame) leave();
        else enter();
      }
    }
  });
}

GraphicsDevice device()
{
  return applet.frame.getGraphicsConfiguration().getDevice();
}

public void setShortcutsEnabled(boolean enabled)
{
  shortcutsEnabled = enabled;
}

public void setResolution(int width, int height)
{
  resolutionWidth = width;
  resolutionHeight = height;
}

public void enter()
{
  GraphicsDevice device = device();
  device.setFullScreenWindow(applet.frame);
  if(device.isDisplayChangeSupported())
  {
    for(DisplayMode mode : device.getDisplayModes())
    {
      if(mode.getWidth() == resolutionWidth && mode.getHeight() == resolutionHeight)
      {
        windowedMode = device.getDisplayMode();
        device.setDisplayMode(mode);
        break;
      }
    }
  }
}

public void leave()
{
  GraphicsDevice device = device();
  if(windowedMode != null)
  {
    device.setDisplayMode(windowedMode);
    windowedMode = null;
  }
  device.setFullScreenWindow(null);
}
}
