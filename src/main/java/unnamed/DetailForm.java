/*
 * Builds an Operation whose run loads a ResourceLoader for the session. Progress is reported once
 * before the loader is created and once after. A StepTask controller is paired with it and points
 * back at this job without disposing it. close drops the controller, closes the loader, then runs
 * the base close.
 */
package unnamed;

public final class DetailForm extends Operation {

    public DetailForm(
            
            ImSession session,
            
            ConnectionWrapper connection,
            
            ProgressForm progress,
            
            int rq
            
    ) throws Exception {
        
        super(connection, true, rq);

        if (progress != null) {

            progress.updateProgress(null);

        }

        
        content = new ResourceLoader(session, progress);
 
        
        if (progress != null) {

            progress.updateProgress(null);

        }

        
        controller = new StepTask(null, null, false);

        controller.job = this;
        controller.disposeJob = false;
        
    }
    
    
	public final void run() throws Exception {
        
		content.load();

	}
	
	
	public ResourceLoader content;
	public StepTask controller;
    


	public final void close() {

		controller = null;
        
		if (content != null)

			content.close();
		
		content = null;

		super.close();

	}



}
