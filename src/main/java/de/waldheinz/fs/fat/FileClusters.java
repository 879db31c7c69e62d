package de.waldheinz.fs.fat;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own class, not part of fat32-lib. It sits in fat32-lib's package because fat32-lib keeps
 * a file's cluster chain package-private, and it hands out where the file's clusters lie on the device.
 */
public final class FileClusters {

	/**
	 * The file's clusters as runs of {device offset, byte length} in file order, with neighbouring
	 * clusters joined. An empty file has none.
	 */
	public static List<long[]> runs(FatFile file) {
		ClusterChain chain = file.getChain();
		List<long[]> runs = new ArrayList<long[]>();
		if (chain.getStartCluster() == 0)
			return runs;
		long filesOffset = chain.getFat().getBootSector().getFilesOffset();
		int size = chain.getClusterSize();
		for (long cluster : chain.getFat().getChain(chain.getStartCluster())) {
			long offset = filesOffset + (cluster - Fat.FIRST_CLUSTER) * size;
			long[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
			if (last != null && last[0] + last[1] == offset)
				last[1] += size;
			else
				runs.add(new long[] { offset, size });
		}
		return runs;
	}
}
