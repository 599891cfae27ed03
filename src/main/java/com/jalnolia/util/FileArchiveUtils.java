/*
 * Packs, finds, counts and deletes files under a data root directory, using only java.io and
 * java.util.zip. Record folders are found by looking for a .DAT or .INF file in the root, history
 * folders by an .edx file two directory levels down, and reverse name order picks which match
 * wins. The archive methods first prune empty directories, then read names from a settings file or
 * a directory name, zip the matches with zipFiles and delete the sources. A user name stored by
 * setUserName is used once by packLocalData as the prefix of the next archive name for that root.
 */
package com.jalnolia.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件压缩工具类
 */
public class FileArchiveUtils {

    /**
     * Each file or directory in f becomes a top-level entry; directories are walked by addToZip,
     * so their files keep paths relative to the directory's parent. The buffered output uses a 100
     * KiB buffer, and closing the ZipOutputStream writes the archive's central directory.
     */
    public static void zipFiles(List<File> f, File o) throws IOException {

        ZipOutputStream zipOutputSteam = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(o), 100 * 1024));
        for (File file : f) {
            addToZip(file, zipOutputSteam, "");
        }
        zipOutputSteam.close();
    }

    /**
     * Adds one file, or every file below a directory, to out under the path basePath. Directories
     * get no entry of their own, so an empty directory leaves nothing in the archive.
     */
    private static void addToZip(File f, ZipOutputStream out, String basePath) throws IOException {

        // With an empty or blank basePath the bare name is used, so "a.DAT" stays "a.DAT". Below
        // directory "d1" the name becomes "d1" + File.separator + "x.edx", which is "d1/x.edx" on
        // Android.
        String entryName = basePath + (basePath.trim().length() == 0 ? "" : File.separator) + f.getName();
        if (f.isDirectory())
        {
            for (File child : f.listFiles())
            {
                // The child's base is this directory's full entry name, so nesting deepens one
                // level per recursion.
                addToZip(child, out, entryName);
            }
        }
        else
        {
            byte[] buffer = new byte[100 * 1024];
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f), 100 * 1024);
            // The entry must be opened before any bytes are written, and closeEntry must follow
            // before the next putNextEntry.
            out.putNextEntry(new ZipEntry(entryName));

            int len;
            // read returns -1 at end of file, and each chunk of up to 100 KiB is copied as it was
            // read.
            while ((len = fis.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
            fis.close();
            out.flush();
            out.closeEntry();
        }
    }

    /**
     * 删除目录及其下所有文件和子目录
     *
     * @param sPath
     *            String 删除目录路径
     * @return boolean 删除目录是否成功
     */
    public static boolean deleteDirectory(String sPath)
    {
        // Stays true until a child fails to be deleted; once false, the loop stops and the
        // directory itself is left in place.
        boolean flag = true;
        // Adding a trailing separator makes "a/b" and "a/b/" name the same directory for the
        // checks below.
        if (!sPath.endsWith(File.separator))
        {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory())
        {
            // A missing path or a plain file counts as failure, so deleteFileOrDirectory must be
            // used for files.
            return false;
        }
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            // 删除子文件
            if (files[i].isFile())
            {
                // Files are removed through deleteFileOrDirectory, which for a file is a single
                // File.delete.
                flag = deleteFileOrDirectory(files[i].getAbsolutePath());
                if (!flag)
                {
                    break;
                }
            }
            // 删除子目录
            else
            {
                // Subdirectories recurse, so the tree is cleared depth first before each directory
                // is removed.
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                {
                    break;
                }
            }
        }
        if (!flag)
        {
            return false;
        }
        // 删除当前目录
        if (dirFile.delete())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 删除文件或目录
     *
     * @param sPath
     *            String 删除目录或文件的路径
     * @return boolean 删除文件或目录是否成功
     */
    public static boolean deleteFileOrDirectory(String sPath)
    {
        // Splits on the kind of path: files are deleted directly and directories go to
        // deleteDirectory; a missing path returns false.
        File file = new File(sPath);
        // 判断目录或文件是否存在
        if (!file.exists())
        {
            return false;
        }
        // 如果是文件，删除文件
        if (file.exists() && file.isFile())
        {
            return file.delete();
        }
        // 如果是目录，删除目录
        else
        {
            return deleteDirectory(sPath);
        }
    }

    /**
     * 筛选出空目录，如果有，则删除
     *
     * @param sPath
     */
    public static void pruneEmptyDirectories(String sPath)
    {
        // Deletes rootDir when it is empty at listing time and recurses into each subdirectory. A
        // parent is listed before its children are pruned, so it survives this pass even if they
        // all go. Example: with root/a/b and b empty, b is deleted and a remains.
        File rootDir = new File(sPath);

        if (!rootDir.exists())
        {
            return;
        }

        if (rootDir.isDirectory())
        {
            File[] files = rootDir.listFiles();

            if (files != null && files.length > 0)
            {
                int len = files.length;
                for (int i = 0; i < len; i++)
                {
                    if (files[i].isDirectory())
                    {
                        pruneEmptyDirectories(files[i].getAbsolutePath());
                    }
                }
            }
            else
            {
                // An empty rootDir is deleted, including the directory passed in by the caller.
                rootDir.delete();
            }
        }
    }

    /**
     * 遍历目录，找出符合条件最深一层的子目录，查找满足条件的edx文件
     *
     * @param oRoot
     *            根目录
     *
     * @return 符合条件的结束目录，否则为null
     */
    public static File findEdxParentDir(File oRoot)
    {
        // Searches exactly two levels down: for each child of oRoot, each of its subdirectories is
        // checked for a direct .edx file. Children are tried from the highest sorted name down, so
        // the last-named match wins, and the parent of the first .edx found is returned.
        Log.i("root", oRoot.getAbsolutePath());

        if ((oRoot.exists()) && (oRoot.isDirectory()))
        {
            File[] aFiles = oRoot.listFiles();

            if (aFiles != null)
            {
                if (aFiles.length > 0)
                {
                    // File.compareTo orders by path name, so iterating backwards visits names from
                    // highest to lowest.
                    Arrays.sort(aFiles);
                }

                for (int nIndex = aFiles.length - 1; nIndex > -1; nIndex--)
                {
                    // Plain files return null from listFiles here and are skipped.
                    File[] aFiles0 = aFiles[nIndex].listFiles();
                    if (aFiles0 != null)
                    {
                        if (aFiles0.length > 0)
                        {
                            Arrays.sort(aFiles0);
                        }
                        for (int nIndex1 = aFiles0.length - 1; nIndex1 > -1; nIndex1--)
                        {
                            File oVo = aFiles0[nIndex1];
                            if (oVo.isDirectory())
                            {
                                File[] aFiles1 = oVo.listFiles();
                                if ((aFiles1 != null) && (aFiles1.length > 0))
                                {
                                    for (File oFileName : aFiles1)
                                    {
                                        // The suffix test is case-sensitive, so ".EDX" does not
                                        // match.
                                        if (oFileName.getName().endsWith(".edx"))
                                        {
                                            // 如果结束子目录存在
                                            return oFileName.getParentFile();
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        return null;
    }

    /**
     * 查找根目录下的DAT或INF文件，返回其所在目录
     *
     * @param oRoot
     *            根目录
     *
     * @return 符合条件的目录，否则为null
     */
    public static File findDatParentDir(File oRoot)
    {
        // Only direct children of oRoot are checked, and the parent of a matching child is oRoot
        // itself. The result is therefore oRoot or null, and the sort only decides which match is
        // seen first.
        Log.i("root", oRoot.getAbsolutePath());

        if ((oRoot.exists()) && (oRoot.isDirectory()))
        {
            File[] aFiles = oRoot.listFiles();

            if (aFiles != null)
            {
                if (aFiles.length > 0)
                {
                    Arrays.sort(aFiles);
                }

                for (int nIndex = aFiles.length - 1; nIndex > -1; nIndex--)
                {
                    // The match is case-sensitive: ".DAT" and ".INF" in upper case only.
                    if (aFiles[nIndex].getName().endsWith(".DAT") || aFiles[nIndex].getName().endsWith(".INF"))
                    {
                        return aFiles[nIndex].getParentFile();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 读取用户配置ID
     * @param sRoot
     */
    public static String  readUserFlag(String sRoot)
    {
        // The file named RKeXECG.INF is read only when the root holds a .DAT or .INF file;
        // otherwise the result is null.
        File oParentDir = findDatParentDir(new File(sRoot));
        if (oParentDir == null) {
            return null;
        }
        List<File> oZipFiles = new ArrayList<File>();
        String nameId = null;
        for (File oVo : oParentDir.listFiles())
        {
            oZipFiles.add(oVo);
            if(oVo.getName().equals("RKeXECG.INF")){
                FileInputStream fis = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                String tempString ;
                try {
                    fis = new FileInputStream(oVo);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);
                    while ((tempString = br.readLine()) != null) {
                        // The last line containing "User Flag" wins, and it keeps everything from
                        // index 10. Example: "User Flag=ABC" has "User Flag=" in its first ten
                        // characters, giving "ABC". A line shorter than ten characters throws, and
                        // the catch below then returns whatever was read before it.
                        if(tempString.contains("User Flag")){
                            nameId = tempString.substring(10);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing the reader also closes the wrapped streams, and the later closes
                    // each run in their own try, so one failure does not skip the rest.
                    if (br != null){
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(isr != null){
                        try {
                            isr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(fis != null){
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return nameId;
    }

    /** The user name that each pulled-out folder is to be packed under. */
    private static final Map<String, String> folderUsers = new HashMap<String, String>();

    /**
     * Stores the prefix for one root path; the map is shared across threads, so access goes
     * through these synchronized methods.
     */
    public static synchronized void setUserName(String sRoot, String userName)
    {
        folderUsers.put(sRoot, userName);
    }

    /**
     * Packs a pulled-out folder into "<user name>_<record date and time>.zip" in that folder, the
     * user name given by setUserName; null when nothing could be packed.
     */
    public static synchronized File packLocalData(String sRoot)
    {
        // remove makes each stored name serve a single pack, and the name is kept only for the
        // call it was set for. The zip is created in the directory found by findDatParentDir,
        // which is sRoot, so new File(sRoot, name) points at it.
        String name = archiveRecordFolder(sRoot, folderUsers.remove(sRoot));
        return name == null ? null : new File(sRoot, name);
    }

    /**
     * 归档子目录下所有文件
     * @param sRoot
     */
    public static String archiveRecordFolder(String sRoot, String prefix)
    {
        // Empty subdirectories are removed first so they are neither zipped nor left behind after
        // the originals are deleted.
        pruneEmptyDirectories(sRoot);

        String sRecordTime =null;

        File oParentDir = findDatParentDir(new File(sRoot));
        if (oParentDir == null) {
            return null;
        }
        List<File> oZipFiles = new ArrayList<File>();
        // The listing is taken before the zip exists, so the archive is never zipped into itself
        // or deleted with the sources.
        File[] files0 = oParentDir.listFiles();

        for (File oVo : files0)
        {
            oZipFiles.add(oVo);
            if(oVo.getName().equals("RKeXECG.INF")){
                FileInputStream fis = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                String tempString ;
                try {
                    fis = new FileInputStream(oVo);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);
                    while ((tempString = br.readLine()) != null) {
                        // The date keeps the text after index 12 with dashes removed, so "Record
                        // Date=YYYY-MM-DD" gives "YYYYMMDD". A time line then appends characters
                        // 12 to 16 without colons, so "Record Time=HH:MM:SS" adds "HHMM".
                        if(tempString.contains("Record Date")){
                            sRecordTime = tempString.substring(12).replace("-", "");
                        }else if(tempString.contains("Record Time")){
                            sRecordTime = sRecordTime + tempString.substring(12,17).replace(":","");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (br != null){
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(isr != null){
                        try {
                            isr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(fis != null){
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // The name is prefix + "_" + date and time, built from the values read above, and the file
        // goes into the record folder itself.
        File oZipFile = new File(oParentDir.getAbsolutePath() + File.separator + prefix + "_" +sRecordTime  + ".zip");
        Log.i("zipFile", oZipFile.getName() + "!!!!!!!!!!!!!" + oZipFile.getAbsolutePath());
        if (oZipFiles.size() <= 0) {
            return null;
        }
        try
        {
            // Originals are deleted only after zipFiles returns without an IOException, so a
            // failed pack leaves the sources in place.
            zipFiles(oZipFiles, oZipFile);

            // 清除原始文件
            for (File oVo : files0)
            {
                // File.delete removes files and empty directories only, so a directory that still
                // has files stays.
                oVo.delete();
            }
            return oZipFile.getName();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 归档文夹下所有历史数据文件
     *
     * @param sRoot
     * @param isDelete
     *            是否删除原文件
     */
    public static boolean archiveHistoryFolders(String sRoot, boolean isDelete)
    {
        pruneEmptyDirectories(sRoot);

        // The folder holding the .edx file sets the date key and the archive's location, one level
        // above it.
        File oParentDir = findEdxParentDir(new File(sRoot));
        if (oParentDir == null) {
            return false;
        }
        // The first ten characters of the folder name form the key, so the name must have at least
        // ten characters.
        String sRecordDate = oParentDir.getName().substring(0, 10);
        // The zip is written beside the matched folders, in their common parent, and named after
        // the folder that held the .edx file.
        File oZipFile = new File(oParentDir.getParent() + File.separator + "HistoryData_" + oParentDir.getName() + ".zip");
        Log.i("zipFile", oZipFile.getName() + "!!!!!!!!!!!!!"+ oZipFile.getAbsolutePath());
        List<File> oZipFiles = new ArrayList<File>();

        List<File> oDeleteDirs = new ArrayList<File>();
        File[] files0 = oParentDir.getParentFile().listFiles();
        for (File oVo : files0)
        {
            // Every sibling directory whose name contains the key is packed, so several folders
            // sharing the key end up in one archive.
            if (oVo.isDirectory() && oVo.getName().indexOf(sRecordDate) >-1)
            {
                // Each matched directory is zipped under its own name, so files with the same name
                // in different directories stay apart.
                oZipFiles.add(oVo);
                oDeleteDirs.add(oVo);
            }
        }
        if (oZipFiles.size() <= 0) {
            return false;
        }

        try
        {
            zipFiles(oZipFiles, oZipFile);

            // Deletion runs only after a successful zip, and only when the caller asks for it.
            if (isDelete)
            {
                for (File oVo : oDeleteDirs)
                {
                    deleteDirectory(oVo.getAbsolutePath());
                }
            }

            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 计算指定文件夹下第二层中的子目录及zip文件的总数。
     */
    public static int countNestedEntries(String sRoot)
    {
        // Counts the grandchildren of sRoot that are directories or have names ending in ".zip".
        // Plain files directly in sRoot add nothing, and a missing root gives 0; the sorting does
        // not change the count.
        int nCount = 0;

        File oParentDir = new File(sRoot);
        Log.i("root", oParentDir.getAbsolutePath());

        if (oParentDir.exists() && oParentDir.isDirectory())
        {
            File[] files0 = oParentDir.listFiles();
            if (files0 != null)
            {
                if (files0.length > 0)
                {
                    Arrays.sort(files0);
                }

                for (int nIndex = files0.length - 1; nIndex > -1; nIndex--)
                {
                    File[] files1 = files0[nIndex].listFiles();
                    if (files1 != null)
                    {
                        if (files1.length > 0)
                        {
                            Arrays.sort(files1);
                        }
                        for (int nIndex1 = files1.length - 1; nIndex1 > -1; nIndex1--)
                        {
                            File oVo = files1[nIndex1];
                            if (oVo.isDirectory() || oVo.getName().endsWith(".zip"))
                            {
                                nCount++;
                            }
                        }
                    }

                }
            }
        }

        return nCount;
    }

    /**
     * 计算指定文件夹下的所有文件及目录的总数。
     */
    public static int countChildFiles(String sRoot)
    {
        // Returns the number of direct children, files and directories alike, or 0 when sRoot is
        // missing or is not a directory.
        int nCount = 0;

        File oParentDir = new File(sRoot);
        Log.i("root", oParentDir.getAbsolutePath());

        if (oParentDir.exists() && oParentDir.isDirectory())
        {
            File[] files0 = oParentDir.listFiles();
            if (files0 != null)
            {
                nCount=files0.length;
            }
        }

        return nCount;
    }

    /**
     * 按名称排序，找到子目录中最后一个zip文件
     * @param sRoot
     */
    public static File findLatestZip(String sRoot)
    {
        // Looks only one level down: zips directly in sRoot are ignored. Subdirectories are
        // visited from the highest name, and within each the highest-named .zip is returned.
        File oParentDir = new File(sRoot);
        if ((oParentDir.exists()) && (oParentDir.isDirectory()))
        {
            File[] files0 = oParentDir.listFiles();
            if (files0 != null)
            {
                if (files0.length > 0)
                {
                    Arrays.sort(files0);
                }

                for (int nIndex = files0.length - 1; nIndex > -1; nIndex--)
                {
                    File[] files1 = files0[nIndex].listFiles();
                    if (files1 != null) {
                        if (files1.length > 0)
                        {
                            Arrays.sort(files1);
                        }
                        for (int nIndex1 = files1.length - 1; nIndex1 > -1; nIndex1--)
                        {
                            File oVo = files1[nIndex1];
                            if (oVo.isFile() && oVo.getName().endsWith(".zip"))
                            {
                                return oVo;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 按名称排序，找到指定文件夹下第一个zip文件
     * @param sRoot
     */
    public static File findFirstZip(String sRoot)
    {
        // Only direct children count; after sorting by path, the lowest-named .zip file in sRoot
        // is returned, or null if there is none.
        File oParentDir = new File(sRoot);
        if ((oParentDir.exists()) && (oParentDir.isDirectory()))
        {
            File[] files0 = oParentDir.listFiles();
            if (files0 != null)
            {
                if (files0.length > 0)
                {
                    Arrays.sort(files0);
                }

                for (File oVo : files0)
                {
                    if (oVo.isFile() && oVo.getName().endsWith(".zip"))
                    {
                        return oVo;
                    }
                }

            }
        }
        return null;
    }
}
