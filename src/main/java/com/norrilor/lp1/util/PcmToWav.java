/*
 * Concatenates raw PCM files, in list order, behind one 44-byte WAV header into a single target
 * file. The header is filled for 16-bit mono 16000 Hz data whatever the inputs hold, with its size
 * fields taken from the summed input lengths. It returns false if the header is not 44 bytes or
 * any read or write throws an IOException, and true once the output is closed.
 */
package com.norrilor.lp1.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * PCM文件转WAV文件
 */
public class PcmToWav {

    /**
     * PCM文件转WAV文件
     *
     * @param filePaths 输入文件列表
     * @param wavTarget 输出文件名
     * @return 是否成功
     */
    public static boolean mergePCMFilesToWAVFile(List<String> filePaths, String wavTarget) {

        File[] pcmFiles = new File[filePaths.size()];
        int fileSize = filePaths.size();
        int len = 0;
        for (int i = 0; i < fileSize; i++) {
            pcmFiles[i] = new File(filePaths.get(i));
            // A missing input adds 0 here, since File.length returns 0 for it, then fails to open
            // below, which returns false.
            len += pcmFiles[i].length();
        }

        //填入参数，比特率等等。这里用的是16位单声道 16000 采样的格式（因为AudioRecorder设置为这个）
        WaveHeader header = new WaveHeader();
        //长度字段 = 内容的大小（PCMSize) + 头部字段的大小(不包括前8字节的结构标识符和长度字段)
        header.fileLength = len + (44 - 8);
        Log.d("PcmToWav", "fileLength=" + header.fileLength);
        header.FmtHdrLeth = 16;
        header.BitsPerSample = 16;
        header.Channels = 1;
        header.FormatTag = 0x0001;
        header.SamplesPerSec = 16000;
        // BlockAlign is 1 × 16 / 8 = 2 bytes per frame, so AvgBytesPerSec below becomes 2 × 16000
        // = 32000.
        header.BlockAlign = (short) (header.Channels * header.BitsPerSample / 8);
        header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;
        header.DataHdrLeth = len;

        byte[] h;
        try {
            h = header.getHeader();
        } catch (IOException e1) {
            Log.e("PcmToWav", e1.getMessage());
            return false;
        }

        if (h.length != 44) // WAV标准，头部应该是44字节,如果不是44个字节则不进行转换文件
            return false;

        //先删除目标文件
        File dstFile = new File(wavTarget);
        if (dstFile.exists()) {
            dstFile.delete();
        }

        //输出wav格式文件
        try {
            byte[] buffer = new byte[1024 * 4];
            InputStream inputStream;
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(wavTarget));
            // 写入44字节的wav头部
            outputStream.write(h, 0, h.length);

            // Each input is read in 4 KiB chunks and appended unchanged, so the header's data size
            // matches only if no input changes between the length sum and this copy.
            for (int i = 0; i < fileSize; i++) {
                inputStream = new BufferedInputStream(new FileInputStream(pcmFiles[i]));
                int size = inputStream.read(buffer);
                while (size != -1) {
                    outputStream.write(buffer, 0, size);
                    size = inputStream.read(buffer);
                }
                inputStream.close();
            }
            outputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

}
