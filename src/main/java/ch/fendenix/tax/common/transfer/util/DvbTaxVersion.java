package ch.fendenix.tax.common.transfer.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Hilfsklasse, um die Version einer Jar-Datei zu parsen.<br>
 * Jar-Datei muss die Form haben [artefactId]-[version].jar mit [version] in der folgenden
 * Normalform:<br>
 * [2003-]{Major}.{Minor}.{BugFix}: Beispield: 2008-2.52.101<br>
 * Optional kann [version] nachgestellt werden mit -SNAPSHOT [2003-]{Major}.{Minor}.{BugFix}-SNAPSHOT.
 */
public class DvbTaxVersion implements Comparable<DvbTaxVersion> {

    private List<Integer> versions = new LinkedList<Integer>();

    private String filenameWithoutVersion;

    private Integer year = null;

    private boolean isSnapshot = false;

    private boolean isLatestLocalBuild = false;

    /**
     * The first alternative is the name up to the first '-', an optional four-digit year with '-',
     * and three numbers with any non-digit tail. Because dots are optional, "x-123.jar" still
     * splits into 1, 2, 3. The second alternative matches names without digits, e.g.
     * "app-localbuild.jar".
     */
    private static final Pattern PATTERN= Pattern.compile("([^-]+)[-]{1,1}(?:([0-9]{4})-)?([0-9]+)[.]?([0-9]+)[.]?([0-9]+)[^0-9]*|([^0-9]+)(-{1,1}[^0-9]*)");

    private static final String LATESTLOCALBUILD = "localbuild";

    public DvbTaxVersion(String filename) {
        this.versions = parseVersion(filename);
    }

    @Override
    public String toString() {
        // Each number is followed by a dot, e.g. "1.2.3."; getFileVersion gives the form without
        // the trailing dot.
        StringBuilder sb = new StringBuilder();
        for (Integer element : versions) {
            sb.append(element).append(".");
        }
        return sb.toString();
    }

    @Override
    public int compareTo(DvbTaxVersion version) {
        // Years are compared only when both names carry one; otherwise the year plays no part.
        if (year != null && version.year != null) {
            int res = this.year.compareTo(version.year);
            if (res != 0) {
                return res;
            }
        }

        // Ein Filename ohne Version ist kleiner
        if (this.versions.isEmpty() && !this.isLatestLocalBuild && !version.isLatestLocalBuild && !version.versions.isEmpty()) {
            return -1;
        }

        if (version.versions.isEmpty() && !version.isLatestLocalBuild && !this.versions.isEmpty()) {
            return 1;
        }

        Iterator<Integer> itThis = this.versions.iterator();
        Iterator<Integer> itThat = version.versions.iterator();

        while (itThis.hasNext() && itThat.hasNext()) {
            Integer sThis = itThis.next();
            Integer sThat = itThat.next();
            int result = sThis.compareTo(sThat);
            if (result != 0) {
                return result;
            }
        }

        // For equal numbers a snapshot ranks below the release, e.g. 1.2.3-SNAPSHOT < 1.2.3.
        if (this.isSnapshot && !version.isSnapshot) {
            return -1;
        }

        if (!this.isSnapshot && version.isSnapshot) {
            return 1;
        }

        // A local build ranks above any version with equal numbers.
        if (this.isLatestLocalBuild && !version.isLatestLocalBuild) {
            return 1;
        }

        if (!this.isLatestLocalBuild && version.isLatestLocalBuild) {
            return -1;
        }

        return 0;
    }

    public List<Integer> parseVersion(String filename) {
        Matcher matcher = PATTERN.matcher(filename);
        List<Integer> result = new LinkedList<Integer>();
        if (matcher.matches()) {
            int groups = matcher.groupCount();

            this.filenameWithoutVersion = matcher.group(1);

            String yearStr = matcher.group(2);
            if (yearStr != null) {
                this.year = Integer.valueOf(yearStr);
            }

            // "localbuild" anywhere in the name, in any case, marks a local build. Such names keep
            // no numbers and take their name from group 6.
            isLatestLocalBuild = filename.toLowerCase().contains(LATESTLOCALBUILD);

            if (isLatestLocalBuild == false) {
                // With 7 groups this reads groups 3 to 5, the three version numbers. The year and
                // the second alternative's groups are excluded.
                for (int i = 3; i <= groups-2; i++) {
                    String group = matcher.group(i);
                    if (group != null) {
                        Integer version = Integer.valueOf(matcher.group(i));
                        result.add(version);
                    }
                }

                // Only a name ending in "-SNAPSHOT" or "-SNAPSHOT.jar" counts as a snapshot.
                isSnapshot = filename.endsWith("-SNAPSHOT") || filename.endsWith("-SNAPSHOT.jar");
            }
            else {
                this.filenameWithoutVersion = matcher.group(6);
            }

        }
        return result;
    }

    public static boolean isValidFilename(String filename) {
        Matcher matcher = PATTERN.matcher(filename);
        return matcher.matches();
    }

    /**
     * liefert den Filename ohne Version
     * @return den Namen der Datei ohne die Versionierung ( der Filename vor dem ersten "-" )
     */
    public String getFilenameWithoutVersion() {
        return filenameWithoutVersion;
    }

    /**
     * liefert das Jahr, wenn vorhanden. Ein Jahr wird nur erkannt, wenn es als vierstellige Zahl
     * gefolgt von "-" vor der Version steht, z.B. name-2015-1.2.3.jar -&gt; Jahr 2015.
     *
     * @return das Jahr als Zahl falls das Jahr in den Dateiname gefunden wurde, sonst null
     */
    public Integer getYear() {
        return year;
    }

    /**
     * liefert das File-Version bestehend aus [x]-[y].[z].[w] und ohne Filenamen:<br>
     * z.b.: 2015-16.3.19 oder 1.0.0
     *
     */
    public String getFileVersion() {
        // Example: year 2015 with numbers 16, 3, 19 gives "2015-16.3.19".
        StringBuilder fileVersion = new StringBuilder();
        if (year != null) {
            fileVersion.append(year).append("-");
        }
        for (int i = 0; i < versions.size(); i++) {
            fileVersion.append(versions.get(i).toString());
            if(i != versions.size()-1) {
                fileVersion.append(".");
            }
        }
        return fileVersion.toString();
    }


    public boolean isSnapshot() {
        return this.isSnapshot;
    }

    public boolean isLatestLocalBuild() {
        return isLatestLocalBuild;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        DvbTaxVersion rhs = (DvbTaxVersion)obj;
        // Year and name are not part of equality. Names differing only in year are equal, although
        // compareTo orders them; hashCode uses the same fields as equals.
        return new EqualsBuilder()
            .append(this.versions, rhs.versions)
            .append(this.isSnapshot, rhs.isSnapshot)
            .append(this.isLatestLocalBuild, rhs.isLatestLocalBuild)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(this.versions)
            .append(this.isSnapshot)
            .append(this.isLatestLocalBuild)
            .toHashCode();
    }
}
