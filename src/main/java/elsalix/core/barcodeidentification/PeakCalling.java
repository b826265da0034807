/*
 * Reads a BAM alignment file, counts mapped reads in fixed-width bins keyed by each read's
 * alignment start, and in the same pass counts, per gene, the reads lying fully inside that gene's
 * exons. Bins are then grouped under every gene whose exons fully contain them. For each gene with
 * a count, a bin is written as a tab-separated reference, start and end line when it passes a
 * Poisson test against the gene's average density, an enrichment cutoff and a minimum count. score
 * must run before geneScores is read, because it rebuilds that map.
 */
package elsalix.core.barcodeidentification;

import elsalix.core.annotation.Gene;
import elsalix.core.annotation.SAMFragment;
import elsalix.core.annotation.SingleInterval;
import elsalix.core.annotation.io.BEDFileIO;
import elsalix.core.datastructures.IntervalTree;
import elsalix.core.math.ScanStat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jsc.distributions.Binomial;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class PeakCalling {
	
	/**
	 * Per-gene read totals filled by score; a gene that no read fell fully inside has no entry,
	 * and its bins are skipped.
	 */
	private Map<Gene, Integer> geneScores;
	double alpha=.001;
	double threshold=5;
	
	double minCount=10;
	
	/**
	 * Given a bam file score tiles of binSize for over-representation within genes
	 * and write the enriched tiles to save
	 * @param bam
	 * @param binSize
	 * @param genes
	 * @param save
	 * @throws IOException
	 */
	public PeakCalling(File bam, int binSize, Map<String, IntervalTree<Gene>> genes, String save)throws IOException{
		//For each bin, calculate a score
		FileWriter writer=new FileWriter(save);
		try{
			Map<SingleInterval, Integer> binScores=score(bam, binSize, genes);
		
			///Assign bins to genes
			Map<Gene, Collection<SingleInterval>> genesToBins=genesToBins(binScores, genes);
		
			//For each gene, call peaks
			for(Gene gene : genesToBins.keySet()){
				Collection<SingleInterval> allIntervals=genesToBins.get(gene);
				if(geneScores.containsKey(gene)){
					int geneScore=geneScores.get(gene);
					// Reads per base over the gene, e.g. 500 reads over 2000 bases gives 0.25, so
					// a bin of 100 expects 25 reads.
					double expected=(double)geneScore/gene.size();
					double p=expected*binSize/geneScore;
				
					for(SingleInterval bin : allIntervals){
						// Present for every bin here, since genesToBins builds its bins from
						// binScores keys.
						int score=binScores.get(bin);
						double observed=(double)score/binSize;
						double enrichment=observed/expected;
						double pval=ScanStat.poissonPValue(score, expected*binSize);
						// All three tests must pass; e.g. 60 reads against 25 expected gives
						// enrichment 2.4, which fails the threshold of 5 whatever the p-value.
						if(pval<alpha && enrichment>threshold && score>minCount){
							writer.write(bin.getReferenceName()+"\t"+bin.getReferenceStartPosition()+"\t"+bin.getReferenceEndPosition()+"\n");
						}
					}				
				}
			
			}
		
		}finally{
			writer.close();
		}
	}
	
	private double binomial(double p, int k, int n){
		if(n<=0 || n<k){return 1;}
		Binomial b=new Binomial(n, p);
		return 1-b.cdf(k);
		
	}
	
	/**
	 * Inverts bins to genes; a bin may be listed under several genes, and bins no gene's exons
	 * fully contain are dropped.
	 */
	private Map<Gene, Collection<SingleInterval>> genesToBins(Map<SingleInterval, Integer> binScores, Map<String, IntervalTree<Gene>> genes){
		Map<Gene, Collection<SingleInterval>> rtrn=new TreeMap<Gene, Collection<SingleInterval>>();
		
		for(SingleInterval bin : binScores.keySet()){
			Collection<Gene> overlappingGenes=getGenes(bin, genes);
			for(Gene g : overlappingGenes){
				Collection<SingleInterval> temp=new TreeSet<SingleInterval>();
				if(rtrn.containsKey(g)){
					temp=rtrn.get(g);
				}
				temp.add(bin);
				rtrn.put(g, temp);
			}
		}
		return rtrn;
	}
	
	private TreeMap<SingleInterval, Integer> score(File bam, int binSize, Map<String, IntervalTree<Gene>> genes){
		
		geneScores=new TreeMap<Gene, Integer>();
		SAMFileReader inputReader=new SAMFileReader(bam);
		try{
			TreeMap<SingleInterval, Integer> positionCount=new TreeMap<SingleInterval, Integer>();
			int totalCount=0;
			SAMRecordIterator reads=inputReader.iterator();
			while(reads.hasNext()){
				SAMRecord read=reads.next();
				// Unmapped reads and those with mapping quality 0 or 1 are neither binned nor
				// credited to genes, yet still advance the progress counter below.
				if(!read.getReadUnmappedFlag() && read.getMappingQuality()>1){
					Collection<Gene> overlappingGenes=getGenes(read, genes);
					SingleInterval bin=bin(read, binSize);
					int score=0;
					if(positionCount.containsKey(bin)){score=positionCount.get(bin);}
					score++;
					positionCount.put(bin, score);
					// A read counts once for every gene whose exons fully contain it, so
					// overlapping genes each receive it.
					add(overlappingGenes);
				}
				totalCount++;
				// Progress goes to standard error once per million records read, filtered or not.
				if(totalCount%1000000==0){System.err.println(totalCount);}

			}
		
			reads.close();
			return positionCount;
		}finally{
			inputReader.close();
		}
	}
	
	
	private Collection<Gene> getGenes(SingleInterval bin, Map<String, IntervalTree<Gene>> genes){
		Collection<Gene> rtrn=new TreeSet<Gene>();
		if(genes.containsKey(bin.getReferenceName())){
			IntervalTree<Gene> tree=genes.get(bin.getReferenceName());
			Iterator<Gene> iter=tree.overlappingValueIterator(bin.getReferenceStartPosition(), bin.getReferenceEndPosition());
			while(iter.hasNext()){
				Gene g=iter.next();
				if(containedInExons(g,bin)){
					rtrn.add(g);
				}
			}
		}
		return rtrn;
	}
	
	/**
	 * A bin counts for a gene only when the gene's fullyContained accepts the whole bin interval,
	 * so bins reaching past an exon edge are not assigned.
	 */
	private boolean containedInExons(Gene g, SingleInterval bin){
		return g.fullyContained(bin);
	}
	
	
	private Collection<Gene> getGenes(SAMRecord read, Map<String, IntervalTree<Gene>> genes){
		Collection<Gene> rtrn=new TreeSet<Gene>();
		if(genes.containsKey(read.getReferenceName())){
			IntervalTree<Gene> tree=genes.get(read.getReferenceName());
			Iterator<Gene> iter=tree.overlappingValueIterator(read.getAlignmentStart(), read.getAlignmentEnd());
			while(iter.hasNext()){
				Gene g=iter.next();
				if(containedInExons(g,read)){
					rtrn.add(g);
				}
			}
		}
		return rtrn;
	}
	
	private boolean containedInExons(Gene g, SAMRecord read){
		SAMFragment f=new SAMFragment(read); //correct for alignment blocks
		return g.fullyContained(f);
	}
	
	private void add(Collection<Gene> overlappingGenes){
		for(Gene gene : overlappingGenes){
			int score=0;
			if(geneScores.containsKey(gene)){score=geneScores.get(gene);}
			score++;
			geneScores.put(gene, score);
		}
	}
	
	private static SingleInterval bin(SAMRecord read, int resolution){
		
		// Integer division floors the start, e.g. start 1234 with resolution 100 gives the bin
		// 1200 to 1300; only the start decides the bin, so a read crossing a boundary lands in the
		// first one.
		int startIndex=read.getAlignmentStart()/resolution;
		int newStart=startIndex*resolution;
		int newEnd=newStart + resolution;
		return new SingleInterval(read.getReferenceName(), newStart, newEnd);
	}
	
	/**
	 * Needs at least three arguments and fixes the bin size at 100; otherwise it prints usage.
	 */
	public static void main(String[] args) throws IOException {
		if(args.length>2){
			File bam= new File(args[0]);
			int binSize=100;
			Map<String, IntervalTree<Gene>> genes=BEDFileIO.loadTreePlusIntrons(args[1]);
			String save=args[2];
			
			new PeakCalling(bam, binSize,genes, save);
		} else {
			System.err.println(usage);
		}
	}
	
	static String usage=" args[0]=bam file "+"\n"
	+" args[1]=gene file (bed format) "+"\n"
	+" args[2]=save";
}
