/*
 * Prints the pilot's image as a single page, drawn unscaled at a 10-pixel offset from the page
 * origin.
 */
package ice.pilots.image;

import ice.storm.StormPrinter;

import java.awt.Graphics;

class ThePrinter implements StormPrinter {
  private int w;
  private int h;
  private int zoom=0x0100;

  private ThePilot pilot = null;
  private boolean firstPage=true;

  ThePrinter(ThePilot tp) { this.pilot = tp; }

  public void setPageSize(int width, int height) {

    // Stores the page size less 20 pixels across and 10 down.
    this.w = width-20;
    this.h = height-10;
  }

  public void setZoom(int zoom) { this.zoom = zoom; }
  public int getZoom() { return zoom; }

  public boolean layoutNextPage() {
    // Reports exactly one page: true on the first call, false afterwards.
    if (firstPage) {
      firstPage= false;
      return true;
    } else {
      return false;
    }
  }

  public void printPage(Graphics g) {
    g.drawImage(pilot.getImage(), 10, 10, null, null);
  }

  public void dispose() {}
}
