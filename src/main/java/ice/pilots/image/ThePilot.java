/*
 * Displays one image document with AWT: parse reads the loader's stream into an image and records
 * its width and height, and paint draws it at a fixed size or scaled by the viewport zoom. PNG
 * content is first tried through an optional decoder loaded by reflection, falling back to the
 * toolkit's own decoding of the buffered bytes. As an image observer it receives size and frame
 * updates, stores the new dimensions and refreshes the viewport and component. The component class
 * is picked by toolkit name and the printer prints the same image.
 */
package ice.pilots.image;

import ice.storm.ContentLoader;
import ice.storm.LPilot;
import ice.storm.StormPrinter;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;

public class ThePilot extends LPilot implements ImageObserver {
  private Image image = null;
  /**
   * Fixed drawing size set through setSize; while either stays negative, paint uses the zoom
   * instead.
   */
  private int drawWidth=-1;
  private int drawHeight=-1;
  /**
   * Placeholder dimensions of 20 pixels are used until the real size is known.
   */
  private int imageWidth=20;
  private int imageHeight=20;

  private String toolkitName;
  private ImageComponent component;
  private MemoryManager memoryManager = null;

  public void init(String toolkitName) {
    super.init(toolkitName);
    memoryManager = MemoryManager.getInstance();
    this.toolkitName = toolkitName;
  }


  public Component createComponent() {
    String componentName = "ice.pilots.image." + toolkitName +".TheContainer";
    try {
      // The class is loaded by name from a package matching the toolkit name given to init.
      component = (ImageComponent) Class.forName(componentName).newInstance();
      component.init(this);
    } catch (Exception e) {
      if (ice.debug.Debug.ex)
        ice.debug.Debug.ex(e);
      if (ice.debug.Debug.trace)
        ice.debug.Debug.trace("Failed to create component: " + e);
      // Try again if it was anything but a "plain" image component.
      if (!toolkitName.equals("awt")) {
        toolkitName = "awt";
        createComponent();
      }
    }
    return (Component) component;
  }

  public StormPrinter createPrinter() { return new ThePrinter(this); }
  
  void flushImage() {
  	if (image != null) {
  		// We need to flush the image to release native resources.
  		image.flush();
  		image = null;
  	}
  }
  
  public void clear(String contentType) { 
  	flushImage(); 
  }

  public void parse(ContentLoader loader) throws IOException {

    // The location is published as both the location and the title.
    firePropertyChange("location", null, loader.getLocation());
    firePropertyChange("title" , null, loader.getLocation());

    // PNG images go through the optional PNG decoder when it is available.
    if ("image/png".equalsIgnoreCase(loader.getContentType())) {
      ImageProducer producer = createPngImageProducer(loader);
      if (producer != null) {
        image = Toolkit.getDefaultToolkit().createImage(producer);
      }
    }
    if (image == null) {
      InputStream input = loader.getInputStream();
      try {
        // Make room for 16 KB, then grow the buffer as we go along.
        int headerLen = 16*1024;
        int initialBufferSize = 8192;  
        // Checks room for 16 KB, covering the two 8 KB arrays allocated next.
        if (!memoryManager.canAllocate(headerLen)) {                
          throw new ICEException(1, 3, 2);
        }
           
        byte[] header = new byte[initialBufferSize];
        byte[] buffer = new byte[initialBufferSize];
        boolean isEof=false;
        int readed=0;
        int offset=0;
 
        while(!isEof) {
          // Each read fills up to 8192 bytes of the scratch array, which is then appended to the
          // growing buffer.
          readed = input.read(header);
          if (readed == -1) {
            isEof = true;
            break;
          }
          // Strictly greater, so a chunk that exactly fills the remaining space still triggers
          // growth.
          if (buffer.length-offset > readed) {
            System.arraycopy(header, 0, buffer, offset, readed);
            offset += readed;
          } else {
            int growth=buffer.length;
            growth*=2;
            // The buffer doubles unless the chunk needs more: an 8192 buffer holding 8000 bytes
            // receiving 500 more grows to 16384.
            growth= (growth < buffer.length+readed)? buffer.length+readed: growth;
            
            if (!memoryManager.canAllocate(growth)) {                    
              throw new ICEException(1, 3, 2);
            }
            byte[] growBuffer = new byte[growth]; 
            System.arraycopy(buffer, 0, growBuffer, 0, offset);
            buffer=growBuffer;
            
            System.arraycopy(header, 0, buffer, offset,readed);
            offset += readed;                
          }
        }
        if (!memoryManager.canAllocate(offset)) {                
          throw new ICEException(1, 3, 2);
        }
        // The data is copied into an array of exactly the bytes read, so the toolkit gets no
        // trailing unused space.
        header = new byte[offset]; 
        System.arraycopy(buffer, 0, header, 0,offset);

        image = Toolkit.getDefaultToolkit().createImage(header);
      } finally {
        input.close();
      }
    }

    // Returns without an image when no image was created.
    if (image == null) return;
    
    // Starts loading so size and frame updates reach imageUpdate; non-positive sizes here mean
    // they are not known yet and the defaults stay.
    Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this);
    int iw = image.getWidth(this);
    int ih = image.getHeight(this);
    if (iw > 0) {
      imageWidth = iw;
    }
    if (ih > 0) {
      imageHeight = ih;
    }
  }


  
  public Image getImage() { return image; }

  public void dispose() {
    flushImage();
  }

  public int getWidth() {
    int zoom = getPilotViewport().getZoom();
    // Zoom is a fixed-point factor where 256 is 1.0, so zoom 512 with a 100-pixel image gives 200.
    return zoom*imageWidth >> 8;
  }

  public int getHeight() {
    int zoom = getPilotViewport().getZoom();
    return zoom*imageHeight >> 8;
  }

  public void setSize(int w, int h) {
    this.drawWidth = w;
    this.drawHeight = h;
  }

  protected void setZoom(int z) {
    // The argument is not stored; paint and the size getters read the zoom from the viewport.
    refreshViewport();
    if (component != null) component.updateYourself();
  }

  public void paint(Graphics g) {
    if (image != null) {
      int zoom = getPilotViewport().getZoom();
      // The full source image is scaled into the fixed rectangle.
      if (drawWidth >= 0 && drawHeight >= 0) {
        // Fixed size
        g.drawImage(image, 0, 0, drawWidth, drawHeight, 0,0, imageWidth,imageHeight, this);
      } else {
        // Zoom ratio
        if (zoom != 0x0100) {
          int w2 = zoom*imageWidth>>8;
          int h2 = zoom*imageHeight>>8;
          g.drawImage(image, 0, 0, w2, h2, 0,0, imageWidth,imageHeight, this);
        } else {
          // Normal
          g.drawImage(image, 0,0, imageWidth,imageHeight, this);
        }
      }
    }
  }


  public boolean imageUpdate(Image img, int infoflags,
                          int x, int y, int width, int height) {
    if (( infoflags & (ImageObserver.WIDTH) ) != 0) {
      imageWidth = width;
    }
    if ((infoflags & (ImageObserver.HEIGHT) ) != 0) {
      imageHeight = height;
    }
    // Size changes and each new frame or completed image refresh the viewport and component.
    if ((infoflags & (ImageObserver.WIDTH|ImageObserver.HEIGHT|ImageObserver.FRAMEBITS|ImageObserver.ALLBITS)) != 0) {
      refreshViewport();
      if (component != null) component.updateYourself();
    }
    // Asks for further updates until loading completes, fails or is aborted.
    return (infoflags & (ImageObserver.ERROR|ImageObserver.ABORT|ImageObserver.ALLBITS)) == 0;
  }

	ImageProducer createPngImageProducer(ContentLoader loader) {
    ImageProducer pngProducer = null;
    // Any failure, including the decoder class being absent, is swallowed and yields null, sending
    // parse to its generic decoding path.
    try {
      pngProducer = (ImageProducer) Class.forName("com.sixlegs.image.png.PngImage").
      	getConstructor(InputStream.class). 
      	newInstance(loader.getInputStream());
          
    } catch (Exception e) {
    }
    return pngProducer;
  }

}
