/*
 * Describes one EPG source, how its downloaded file is named and when two sources count as equal.
 */
package com.belrivio.pp.cache;

public class EpgSource {

	public long id = -1;
	public String name = null;
	public int count = 0;
	public String baseName = null;
	public String url = null;
	public int format = 1;
	public int version = 1;
	public int state = 0;
	public boolean enabled = false;

	public String fileName() {
		return this.baseName+".xml.gz";
	}
	
	/**
	 * Format 2 names a JTV zip, e.g. baseName "tv" gives "tv.jtv.zip"; any other format falls back
	 * to fileName(), giving "tv.xml.gz".
	 */
	public String archiveFileName() {
		if (this.format == 2) {
			return this.baseName+".jtv.zip";
		}
		return fileName();
	}

	@Override
	public boolean equals(Object o) {
		// Names match when both are null or equal, and urls the same way; id, count, format,
		// version and state must also match, while baseName and enabled are not compared.
		if (o instanceof EpgSource) {
			return (this.name != null || ((EpgSource)o).name == null) && (this.name == null || this.name.equals(((EpgSource)o).name)) && 
					(this.url != null || ((EpgSource)o).url == null) && (this.url == null || this.url.equals(((EpgSource)o).url)) && 
					(this.id == ((EpgSource)o).id) && this.count == ((EpgSource)o).count && this.format == ((EpgSource)o).format && this.version == ((EpgSource)o).version && this.state == ((EpgSource)o).state;
		}
		return false;
	}
	
}
