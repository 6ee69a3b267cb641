package ch.fendenix.tax.common.transfer.dto;

import ch.fendenix.tax.common.transfer.failure.ApplicationException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/** Zum Update der Zeitleiste die User-Session Informationen des aktuellen Arbeitsstatus */
public class DvbTaxSessionWorkStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All progress fields live in this holder and are read and written only while holding its
     * monitor, so a getter never sees a half-finished setStep.
     */
    private MutableStateHolder mutex = new MutableStateHolder();

    /** Benachrichtigt die registrierten Listener über Änderungen des Arbeitsstatus */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Non-static inner class, so serializing it also writes the enclosing status.
     * totalTimeExpected starts at -1 and both step counters at 1 until set.
     */
    private class MutableStateHolder implements Serializable {
        private static final long serialVersionUID = 1L;

        private int workPercentageDone = 0;
        private int totalWorkPercentageDone = 0;

        private int totalTimeExpected = -1;
        private int actualStep = 1;
        private int totalSteps = 1;
        private int timeRemaining = 0;

        private String pendingJob = null;

        public MutableStateHolder() {
        }
    }

    /** Eigenschaft, die sich bei jeder Prozentveränderung verändert */
    public static final String PERCENTAGE_DONE_PROP = "tmoSessionWorkStatus-workPercentageDone";
    public static final String TOTAL_PERCENTAGE_DONE_PROP = "tmoSessionWorkStatus-totalWorkPercentageDone";
    
    /** Eigenschaft, die sich bei jeder Zeitveränderung verändert */
    public static final String TIME_REMAINING_PROP = "tmoSessionWorkStatus-timeRemaining";

    /** Eigenschaft für Gesamtzeit */
    public static final String TOTAL_TIME_EXPECTED_PROP = "tmoSessionWorkStatus-totalTimeExpected";

    /** Eigenschaft für Anzahl Schritte gesamt  */
    public static final String TOTAL_STEPS_PROP = "tmoSessionWorkStatus-totalSteps";

    /** Eigenschaft, die sich bei jeder Änderung des aktuellen Jobs verändert */
    public static final String JOB_NAME_PROP = "tmoSessionWorkStatus-pendingJob";

    /** Eigenschaft für aktueller step */
    public static final String STEP_PROP = "tmoSessionWorkStatus-actualStep";


    /** setze das Prozentmass auf das neu übergebene. Führe danach den Listener aus */
    public void setWorkPercentageDone(int workProgress) throws InterruptedException {

        // Checked before taking the lock, so an interrupted worker fails here and the value stays
        // unchanged. Every setter does the same.
        checkForInterrupt();

        // Listeners run on the calling thread while the lock is held, so they must not wait for
        // another thread that needs this lock. PropertyChangeSupport skips the event when old and
        // new values are equal, e.g. setting 40 twice notifies once.
        synchronized (mutex) {
            Object oldValue = mutex.workPercentageDone;
            mutex.workPercentageDone = workProgress;

            // Führe den Listener mit dem neuen Wert aus
            propertyChangeSupport.firePropertyChange(PERCENTAGE_DONE_PROP, oldValue, workProgress);
        }
    }
    
    /** setze das Prozentmass auf das neu übergebene. Führe danach den Listener aus */
    public void setTotalWorkPercentageDone(int totalWorkPercentageDone) throws InterruptedException {
        
        checkForInterrupt();
        
        synchronized (mutex) {
            Object oldValue = mutex.totalWorkPercentageDone;
            mutex.totalWorkPercentageDone = totalWorkPercentageDone;
            
            // Führe den Listener mit dem neuen Wert aus
            propertyChangeSupport.firePropertyChange(TOTAL_PERCENTAGE_DONE_PROP, oldValue, totalWorkPercentageDone);
        }
    }

    /** setze restzeit auf die übergebene Restzeit. Führe danach den Listener aus */
    public void setTimeRemaining(int secondsRemaining) throws InterruptedException {

        checkForInterrupt();

        synchronized (mutex) {
            Object oldValue = mutex.timeRemaining;
            mutex.timeRemaining = secondsRemaining;

            // Führe den Listener mit dem neuen Wert aus
            propertyChangeSupport.firePropertyChange(TIME_REMAINING_PROP, oldValue, secondsRemaining);
        }
    }
    
    public void setPendingJob(String job) throws InterruptedException {
        
        checkForInterrupt();

        synchronized (mutex) {
            // Unlike the int setters, setting null over null still fires, because
            // PropertyChangeSupport only suppresses equal non-null values.
            Object oldValue = mutex.pendingJob;
            mutex.pendingJob = job;

            // Führe den Listener mit dem neuen Wert aus
            propertyChangeSupport.firePropertyChange(JOB_NAME_PROP, oldValue, job);
        }
    }

    public void setTotalTimeExpected(int timeExp) throws InterruptedException {

        checkForInterrupt();

        synchronized (mutex) {
            Object oldValue = mutex.totalTimeExpected;
            mutex.totalTimeExpected =  timeExp;
            // Führe den Listener mit dem neuen Wert aus
            propertyChangeSupport.firePropertyChange(TOTAL_TIME_EXPECTED_PROP, oldValue, timeExp);
        }
    }

    private void setTotalSteps(int steps) throws InterruptedException {

        checkForInterrupt();

        synchronized (mutex) {
            Object oldValue = mutex.totalSteps;
            mutex.totalSteps =  steps;
            // Führe den Listener mit dem neuen Wert aus
            propertyChangeSupport.firePropertyChange(TOTAL_STEPS_PROP, oldValue, steps);
        }
    }

    private void setActualStep(int step) throws InterruptedException {

        checkForInterrupt();

        synchronized (mutex) {
            Object oldValue = mutex.actualStep;
            mutex.actualStep =  step;
            // Führe den Listener mit dem neuen Wert aus
            propertyChangeSupport.firePropertyChange(STEP_PROP, oldValue, step);
        }
    }

    public void setStep(int actualStep, int totalSteps) throws InterruptedException {

        checkForInterrupt();

        // Steps must satisfy 1 <= actualStep <= totalSteps. setStep(3, 2) or setStep(0, 5) is
        // rejected before any value changes.
        if(actualStep <=0 || totalSteps <= 0){
            throw new ApplicationException("WorkStatus Steps nicht korrekt definiert!");
        }

        if(actualStep > totalSteps){
            throw new ApplicationException("WorkStatus Steps nicht korrekt definiert! Actual: " + actualStep + "of Total: " + totalSteps);
        }

        // The monitor is reentrant, so the nested setters can lock it again. The total is set and
        // announced before the current step, so a STEP_PROP listener already sees the new total;
        // e.g. setStep(2, 5) fires TOTAL_STEPS_PROP, then STEP_PROP.
        synchronized (mutex) {
            setTotalSteps(totalSteps);
            setActualStep(actualStep);
        }
    }
    
    /**
     * Uses isInterrupted, which leaves the interrupt flag set, so every later setter call on this
     * thread also throws until the flag is cleared.
     */
    private void checkForInterrupt() throws InterruptedException {
        // Wenn der Thread unterbrochen wurde, wird eine Exception ausgelöst, damit der Aufrufer die Operation abbricht
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Current thread has been interupted: abording operation");
        }
    }

    public int getWorkPercentageDone() {
        synchronized (mutex) {
            return mutex.workPercentageDone;
        }
    }
    
    public int getTimeRemaining() {
        synchronized (mutex) {
            return mutex.timeRemaining;
        }
    }
    
    public String getPendingJob() {
        synchronized (mutex) {
            return mutex.pendingJob;
        }
    }

    public int getTotalTimeExpected() {
        synchronized (mutex){
            return mutex.totalTimeExpected;
        }
    }

    public int getActualStep() {
        synchronized (mutex){
            return mutex.actualStep;
        }
    }
    public int getTotalSteps() {
        synchronized (mutex){
            return mutex.totalSteps;
        }
    }

    public int getTotalWorkPercentageDone() {
        synchronized (mutex) {
            return mutex.totalWorkPercentageDone;
        }
    }

    /**
     * Registriert einen PropertyChangeListener für die angegebene Eigenschaft
     */
    public void addPropertyChangeListener(String propertyName, final PropertyChangeListener listener) {
        // A listener gets only the events of the named property. The constants above are the names
        // that are fired.
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, final PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

}
