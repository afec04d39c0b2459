/*
 * Loads a .bin file into memory, padded to whole 16-byte blocks, and splits it into 18-byte
 * packets: a two-byte block index followed by 16 data bytes. A name without .bin, or a file that
 * can't be read, leaves the block count at 0 and builds no packets. getPacket may only be called
 * with an index below getBlockCount.
 */
package com.belterix.dj.model;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class ReceiveDataDeal {
	private byte[][] packets;// 所有数据包
	private byte[] rawData;// 源数据
	private byte[] packet; // 单条数据包
	private final int blockSize = 16;
	private final int packetLimit = 65473;

	private String filePath = "";
	private String fileName = "";
	private int blockCount;

	public ReceiveDataDeal() {

	}

	/**
	 * 根据传入的文件路径，解析固件
	 */
	public ReceiveDataDeal(String filePath) {

		this.filePath = filePath;
		File file = new File(this.filePath);
		fileLength = (int) file.length();
		this.fileName = file.getName();

		if (!this.fileName.endsWith(".bin")) {
			return;
		}

		if (!TextUtils.isEmpty(this.fileName)) {
			// Strips the extension, so "fwA.bin" gives "fwA".
			String baseName = fileName.replace(".bin", ".BIN").replace(".BIN", "");
			// 判断是否是A固件,若是则对tag进行转换
			if (baseName.toUpperCase().endsWith("A")) {
				String nums = "1234567890";
				String low = nums.substring(0, 1);
				String high = nums.substring(2, 5);
				// low is 1 and high is 345, so tag is 1 + 345 × 256 = 88321.
				tag = Integer.parseInt(low) + Integer.parseInt(high) * 256;
			} else if (baseName.toUpperCase().endsWith("B")) {
				// B固件不做处理
			}
		}

		// Rounds up to whole blocks: a 40-byte file gives 3 blocks and a padded length of 48, and
		// the last 8 bytes of rawData stay 0.
		blockCount = (fileLength % blockSize) == 0 ? fileLength / blockSize
				: fileLength / blockSize + 1;
		fileLength = blockCount * blockSize;
		rawData = new byte[fileLength];

		try (DataInputStream dis = new DataInputStream(new FileInputStream(
					new File(this.filePath)))) {
			dis.read(rawData);
		} catch (Exception e) {
			System.out.println("读取文件内容出错");
			e.printStackTrace();
			// A file that can't be read gives no blocks, as a name without ".bin" does.
			blockCount = 0;
			return;
		}
		splitIntoBlocks();
	}

	/**
	 * 获取文件名
	 */
	public String getFileName() {
		if (null == fileName) {
			return "";
		}
		return fileName;
	}

	private int tag;

	public int getTag() {
		return tag;
	}

	public int getBlockCount() {
		return blockCount;
	}

	/**
	 * 文件总大小
	 */
	private int fileLength = 0;

	/**
	 * 总字节数
	 */
	public int getFileLength() {
		return fileLength;
	}

	/**
	 * 将整个数组分为指定长度的块
	 */
	private void splitIntoBlocks() {
		packets = new byte[blockCount][blockSize + 2];
		for (int i = 0; i < blockCount; i++) {
			// The block index takes two bytes, low byte first: block 300 gives 44 and then 1.
			packets[i][0] = (byte) (i % 256);
			packets[i][1] = (byte) (i / 256);
			for (int j = 0; j < blockSize; j++) {
				// 从3开始，是因为1/2是用来给序号的。
				packets[i][j + 2] = rawData[i * blockSize + j];
			}
		}
	}

	/**
	 * Returns the stored array itself, so any change the caller makes also changes the packet kept
	 * here.
	 */
	public byte[] getPacket(int index) {
		packet = packets[index];
		return packet;
	}

	public int getPacketLimit() {
		return packetLimit;
	}

	@Override
	public String toString() {
		return "ReceiveDataDeal [Receive_data=" + Arrays.toString(rawData)
				+ "]";
	}

}
