package calnovan.webservice.gmx.handler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.servlet.http.HttpSession;

final class UploadProgressListener implements ActionListener {
	UploadProgressListener(final HttpSession session, final long offset, final long total) {
		this.session = session;
		this.offset = offset;
		this.total = total;
	}
	
	// The event source carries the number of bytes processed so far; stores the progress as a percentage in the session
	@Override
    public final void actionPerformed(final ActionEvent actionEvent) {
		// The event source must be a Long, or this cast throws ClassCastException.
		final Long source = (Long) actionEvent.getSource();
        // Dividing as double avoids integer truncation: 300 bytes read after offset 200, total
        // 1000, stores "50".
        session.setAttribute("UpShpFile_precent", String.valueOf((int) Math.round((source.longValue() + offset) / (double) total * 100)));
	}
	
	private final HttpSession session;
	private final long offset;
	private final long total;
}
