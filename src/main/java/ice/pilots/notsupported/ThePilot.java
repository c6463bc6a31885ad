/*
 * Handles content that no other pilot takes. parse checks the URL text for an image extension. For
 * an image it sets supported and paints a small red cross. For anything else it paints a grey
 * panel naming the content type, sends a hint, and turns on the component's save button. doSave is
 * reached from a click on that button: it takes a file name from Content-Disposition or the URL
 * path, asks for a target path in a file dialog, and copies the loader's stream to the file.
 * MyComponent shares the size fields through setSize, getWidth and getHeight.
 */
package ice.pilots.notsupported;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.LPilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public 
class ThePilot extends LPilot{

    /**
     * createComponent creates this on first use, and parse changes its save button only if it
     * already exists.
     */
    MyComponent component=null;
    private int width=100;
    private int height=50;
    /**
     * Size of the copy buffer in doSave, 16 KiB.
     */
    private int bufferSize=16*1024;
    private URL url;
    private String contentType;
    private ContentLoader loader;
    /**
     * Once true, doSave returns at once without opening a dialog.
     */
    private boolean saved=false;
    /**
     * Set by parse when the URL names an image type. It selects the red cross in paint and makes
     * doSave do nothing.
     */
    private boolean supported=false;

    /**
     * Size of the square the red cross is drawn in.
     */
    static final int NOTFOUND_WIDTH=10;
    static final int NOTFOUND_HEIGHT=10;

    public void clear(String contentType) {
        this.contentType=contentType;
    }


    public void parse(ContentLoader loader) throws IOException {

        this.loader = loader;
	url=loader.getURL();
        contentType = loader.getContentType();
	String urlText=String.valueOf(url);
        if (urlText.indexOf(".gif")==-1 && 
	    urlText.indexOf(".jpg")==-1 && urlText.indexOf(".jpeg")==-1 &&
            urlText.indexOf(".png")==-1)
        {
            // it is NOT really supported: we simply provide a "save" func
            if (component!=null){
                component.setShowSave(true);
            }

        } else {
            supported=true;
            if (component!=null){
                component.setShowSave(false);
            }

        }
        // Both location and title are set to the loader's location.
        firePropertyChange("location",null,loader.getLocation());
	firePropertyChange("title",null,loader.getLocation());
	if (!supported){
            // A hint goes out only for unsupported content, describing its content type.
            Hint hint=new Hint(this,loader);
            hint.setCustomDescription("The content of type \""+
                                      loader.getContentType()+
                                      "\" is not supported");
	    firePropertyChange("hint",null,hint);
        }
	refreshViewport();
    }

    /* Draws the Component */
    public void paint(Graphics g) {
        if (supported){
            // draw a small red cross:
            g.setColor(Color.white); 
            // Fills a 9 by 9 white square at the origin. The two lines from 2 to 7 then form the
            // diagonals of the cross.
            g.fillRect(0, 0,NOTFOUND_WIDTH-1, NOTFOUND_HEIGHT-1); 
            g.setColor(Color.red);
            g.drawLine(2,2,7,7);
            g.drawLine(2,7,7,2);
        } else {
            g.setColor(Color.lightGray); 
            g.fillRect(0, 0,width, height); 
            
            // draw a black text "no pilot found" with the content type
            g.setColor(Color.black); 
            g.setFont(new Font("Serif",Font.PLAIN,10)); 
            g.drawString("No pilot found for ", 10,20); 
            // A missing content type is shown as the text "null".
            String ct=(contentType == null ? "null" : contentType);
            g.drawString(ct,10,40);
            g.setColor(Color.black);
            // draw a box around the drawing area 
            g.drawRect(0,0,width-1,height-1);
        }
    }

    /* Returns a Component to render the Data */
    public Component createComponent() {
        // One component is reused for the pilot's whole life.
        if (component != null) {
            return component;
        }
        component = new MyComponent(this);
        return component;
    }

    void  doSave() throws IOException{
        if (saved || supported){
            return;
        }
        // first look if the server tells us the file name
        URLConnection conn=loader.getURLConnection();
        String disposition=conn.getHeaderField("Content-Disposition");
        String filename=null;
        if (disposition != null && disposition.toLowerCase().startsWith("attachment")){
            // The search starts at index 9, inside the leading "attachment". For "attachment;
            // filename=a.pdf", pos is 12, pos_eq is 20, and the name is "a.pdf".
            int pos=disposition.indexOf("filename",9);
            int pos_eq=-1;
            if (pos != -1){
                pos_eq=disposition.indexOf("=",pos);
            }
            if (pos != -1 && pos_eq != -1){
                filename=disposition.substring(pos_eq+1).trim();
            }
        }
        // not found, let's take as name the last section of the url path:
        if (filename == null){      
            // Falls back to the last path segment, so "/docs/report.pdf" gives "report.pdf".
            filename=url.getFile();
            int pos=filename.lastIndexOf('/');
            if (pos >= 0) {
                filename=filename.substring(pos+1);
            }
        }

	// A null result means the dialog was cancelled, and nothing is written.
	String path=chooseSaveFile(getPilotViewport(),filename);

        if (path == null){
            return;
        }

        File output_file=new File(path);

        // Missing parent directories are created before the file is opened.
        if (output_file.getParent() != null){
            File dir=new File(output_file.getParent());
            if (!dir.exists()){
                dir.mkdirs();
            }
        }

        if (output_file != null){
            // The file is opened before the try block, so a failure to open it propagates without
            // reaching the cleanup.
            FileOutputStream fos=new FileOutputStream(output_file);
            BufferedOutputStream out=new BufferedOutputStream(fos);
            BufferedInputStream is=null;
            try{
                // Copy the content to output:
                is=new BufferedInputStream(loader.getInputStream());
                byte[] buf=new byte[bufferSize];
                // count starts at 1 so the loop runs once. read returns -1 at end of stream, which
                // ends it.
                int count=1;
                while (count>0){
                    count=is.read(buf,0,bufferSize);
                    if (count>0){
                        out.write(buf,0,count);
                    }
                }
                out.flush();
                out.close();
                fos.flush();
                fos.close();
                is.close();
                // Set only after a complete copy. An IOException part way through propagates and
                // leaves this false, and the part written is deleted.
                saved=true;
            }finally{
                // Runs only when the copy threw. It closes both streams before the partial file is
                // removed.
                if (!saved){
                    fos.close();
                    if (is != null) is.close();
                    output_file.delete();
                }
            }
        }
    }

    /**
     * MyComponent.paint calls this with its own size, and the grey panel and border in paint use
     * it.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    public int getHeight(){
        return height;
    }
    public int getWidth(){
        return width;
    }

    private String chooseSaveFile(Viewport viewport,String filename){
        // FileDialog is modal, so show blocks until the user confirms or cancels.
        FileDialog fd=new FileDialog(new Frame(),
                                     "Select file to Save:",
                                     FileDialog.SAVE);
        if (filename != null){
            fd.setFile(filename);
        }
        fd.show();
        // getFile is null when the dialog was cancelled. Otherwise the chosen directory and name
        // are joined into one path.
        if (fd.getFile() == null)
            return null;
        else
            return fd.getDirectory()+fd.getFile();
    }
}
