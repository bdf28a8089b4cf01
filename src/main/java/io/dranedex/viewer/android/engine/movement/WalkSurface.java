package io.dranedex.viewer.android.engine.movement;

import android.util.Log;

import io.dranedex.viewer.android.engine.NaturalMovement;
import io.dranedex.viewer.android.engine.geometry.Geometry;
import io.dranedex.viewer.android.engine.geometry.Point2D;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.utils.ArithmeticDecoder;
import io.dranedex.viewer.android.engine.utils.ArithmeticStatistics;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.intReader.IntReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/*WalkSurface - набор тайлов - площадок, лежащих на разной высоте, по которым перемещается зритель на сцене*/
public class WalkSurface {
    private final int MaxDecompressedBlocks = 10;
    private IntReader intReader;
    /*Размер тайла в метрах - это и размер его сторон. Тайлы - квадраты. Тайловая сетка
    проградуирована в мировых метрах. Смещение тайлов в мире - атрибуты GridStart*/
    public double GridItemSize;
    /*Ширина и высота тайловой площадки в тайлах */
    public int GridBlockItems;
    /*Высота одного уровня тайловых блоков в метрах.*/
    public double GridBlockHeight;
    /*Все тайлы для рендеринга разбиты на визуальные блоки, каждый из которых есть совокупность
    близлежащих тайлов. Тут указана сторона такого квадрата в тайлах.*/
    public int TilesInVisBlock;
    /*Число визуальных блоков по одной стороне тайлового блока.*/
    public int VisBlocksInBlock;
    /*Точка тайлового мира, соответствующая тайлу с номером 0-0-0.*/
    public double GridStartX, GridStartY, GridStartZ;
    /*Число тайловых блоков на сцене по оси X и по Y и по Z.*/
    public int GridBlocksX, GridBlocksY, GridBlocksZ;

    /*Максимальный перепад высот, который зритель может преодолеть за шаг*/
    public double ManStepHeight;
    /*Высота глаз зрителя над его точкой перемещений*/
    public double ManEyeHeight;
    /*Начальная позиция зрителя при входе на сцену*/
    public int ViewStartTileX, ViewStartTileY, ViewStartBlockZ;
    public double ViewStartDirection;
    private NaturalMovement movementModel;

    private ByteBuffer[] CompressedBlocks;
    private WalkBlock[] Blocks;
    /*Набор параметров адаптации при декодировании для разных типов блоков
    * 0 - битмаска пустых тайлов
    * 1 - высоты тайлов
    * 2 - пограничные линии
    * 3 - блоки для отрисовки*/
    public ArithmeticStatistics[] Statistic;
    private Point3D Position;
    private TileInfo PositionTile;
    /*Расстояние, на котором зритель держится от пограничных линий*/
    private double WallClosest;

    // Рекурсивно декодируем высоты тайлов: сначала уменьшенную вдвое сетку, затем поправки к ней
    static void WaveletRead(ArithmeticDecoder Источник,float[] Тайлы,int Ширина,int Высота, float ЗначениеНизСибтизи,float ЗначениеВерхСибтизи) throws IOException
    {
        //Базовый случай рекурсии
        if(Ширина==1 && Высота==1)
        {
            Тайлы[0]=ЗначениеНизСибтизи+Источник.Decode()*0.01f*(ЗначениеВерхСибтизи-ЗначениеНизСибтизи);
        } else
        {
            // Создаем массив значений сибтизированных тайлов
            int ШиринаСибтизи=(Ширина+1)/2;
            int ВысотаСибтизи=(Высота+1)/2;
            float[] СибтизиТайлы=new float[ШиринаСибтизи*ВысотаСибтизи];
            for(int yy=0;yy<ВысотаСибтизи;yy+=1)
            {
                for(int xx=0;xx<ШиринаСибтизи;xx+=1)
                {
                    СибтизиТайлы[xx+yy*ШиринаСибтизи]=Float.NEGATIVE_INFINITY;
                }
            }

            // Отмечаем нужные тайлы в массиве
            for(int yy=0,i=0;yy<Высота;yy+=1)
            {
                for(int xx=0;xx<Ширина;xx+=1,i++)
                {
                    if(Тайлы[i]!=Float.NEGATIVE_INFINITY)
                    {
                        СибтизиТайлы[(xx/2)+(yy/2)*ШиринаСибтизи]=0.0f;
                    }
                }
            }

            // Получаем набор сибтизированных тайлов
            WaveletRead(Источник,СибтизиТайлы,ШиринаСибтизи,ВысотаСибтизи, ЗначениеНизСибтизи,ЗначениеВерхСибтизи);

            // Декодируем нужное значение каждого тайла
            for(int yy = 0, i=0; yy < Высота; yy+=1)
            {
                for(int xx = 0; xx < Ширина; xx+=1, i++)
                {
                    if(Тайлы[i]!=Float.NEGATIVE_INFINITY)
                    {
                        float Дельта=Источник.Decode()*0.01f;
                        Тайлы[i]=Дельта*Math.abs(Дельта)+СибтизиТайлы[(xx/2)+(yy/2)*ШиринаСибтизи];
                    }
                }
            }
        }
    }

    public WalkSurface(InputStream stream, IntReader intReader) throws IOException {
        this.intReader = intReader;
        GridItemSize = Utils.readFloat32(stream);
        GridBlockItems =  intReader.readInt(stream);
        GridBlockHeight = Utils.readFloat32(stream);
        TilesInVisBlock = intReader.readInt(stream);
        if(GridBlockItems<=0 || TilesInVisBlock<=0 || (long)GridBlockItems*GridBlockItems>Integer.MAX_VALUE)
        {
            throw new IOException("Invalid walk surface grid size");
        }
        VisBlocksInBlock=(int)(((long)GridBlockItems+TilesInVisBlock-1)/TilesInVisBlock);
        GridStartX = Utils.readFloat32(stream);
        GridStartY = Utils.readFloat32(stream);
        GridStartZ = Utils.readFloat32(stream);
        GridBlocksX = intReader.readInt(stream);
        GridBlocksY = intReader.readInt(stream);
        GridBlocksZ = intReader.readInt(stream);
        if(GridBlocksX<0 || GridBlocksY<0 || GridBlocksZ<0
                || (long)GridBlocksX*GridBlocksY>Integer.MAX_VALUE
                || (long)GridBlocksX*GridBlocksY*GridBlocksZ>Integer.MAX_VALUE)
        {
            throw new IOException("Invalid walk surface block count");
        }
        ManStepHeight = Utils.readFloat32(stream);
        ManEyeHeight = Utils.readFloat32(stream);
        ViewStartTileX = intReader.readInt(stream);
        ViewStartTileY = intReader.readInt(stream);
        ViewStartBlockZ = intReader.readInt(stream);
        ViewStartDirection = Utils.readFloat32(stream);

        CompressedBlocks =new ByteBuffer[GridBlocksX*GridBlocksY*GridBlocksZ];
        Blocks=new WalkBlock[GridBlocksX*GridBlocksY*GridBlocksZ];
        Statistic=new ArithmeticStatistics[4];

        for(int i=0;i<Statistic.length;i++) Statistic[i]=new ArithmeticStatistics(stream);
        for(int z = 0, i=0; z < GridBlocksZ; z+=1)
        {
            for(int y = 0; y < GridBlocksY; y+=1)
            {
                for(int x = 0; x < GridBlocksX; x+=1, i++)
                {
                    int sz= intReader.readInt(stream);
                    if(sz>0)
                    {
                        CompressedBlocks[i]=Utils.readBytes(stream,sz);
                    }
                }
            }
        }
        Position = GetTilePos(ViewStartTileX,ViewStartTileY,ViewStartBlockZ);
        PositionTile = GetTileInfo((int)Math.floor((Position.X-GridStartX)/GridItemSize),(int)Math.floor((Position.Y-GridStartY)/GridItemSize),(float)Position.Z,true);
        WallClosest = Math.min(0.001,0.1*GridItemSize);
    }
    private WalkBlock GetBlock(int Номер)
    {
        // Подкачиваем блок карты перемещений, если необходимо.
        if(Blocks[Номер]==null)
        {
            // Если сжатых данных блока нет, то и блока нет.
            if(CompressedBlocks[Номер]==null) {
                return null;
            }

            // Если уже имеется максимальное количество декодированных блоков, то освобождаем самый давно использованный из них.
            long СамоеСтарое=System.nanoTime();
            int НомерСамогоСтарого=0;
            int ДекодированоБлоков=0;
            for(int i=0;i<Blocks.length;i+=1)
            {
                if(Blocks[i]!=null)
                {
                    ДекодированоБлоков+=1;
                    if(Blocks[i].LastUsed<СамоеСтарое)
                    {
                        СамоеСтарое=Blocks[i].LastUsed;
                        НомерСамогоСтарого=i;
                    }
                }
            }
            if(ДекодированоБлоков==MaxDecompressedBlocks)
            {
                Blocks[НомерСамогоСтарого]=null;
            }

            // Декодируем блок
            try
            {
                Blocks[Номер]=new WalkBlock(Номер);
            }
            catch (IOException error)
            {
                Log.e("WalkBlock",error.getMessage());
                return null;
            }
        }

        // Помечаем время запроса блока
        Blocks[Номер].LastUsed=System.nanoTime();
        return Blocks[Номер];
    }
    /*Возвращает мировую точку центра тайла или null, если тайла нет*/
    Point3D GetTilePos(int x,int y,int z)
    {
        // Если такого тайла нет.
        if(x<0 || x>=GridBlocksX*GridBlockItems || y<0 || y>=GridBlocksY*GridBlockItems || z<0 || z>=GridBlocksZ) {return null;}

        // Выясняем номер требуемого блока и тайла в блоке
        int НомерБлокаПоТайлуX=x/ GridBlockItems;
        int НомерТайлаВБлокеX=x-НомерБлокаПоТайлуX* GridBlockItems;
        int НомерБлокаПоТайлуY=y/ GridBlockItems;
        int НомерТайлаВБлокеY=y-GridBlockItems*НомерБлокаПоТайлуY;

        // Подкачиваем блок карты перемещений, если необходимо.
        WalkBlock Блок=GetBlock(НомерБлокаПоТайлуX+GridBlocksX*(НомерБлокаПоТайлуY+GridBlocksY*z));
        if(Блок==null) {return null;}

        // Возвращаем тайл
        float ВысотаТайла = Блок.Tiles[НомерТайлаВБлокеX + GridBlockItems *НомерТайлаВБлокеY];
        if(ВысотаТайла==Float.NEGATIVE_INFINITY) {return null;}
        else {return new Point3D(GridStartX+(x+0.5)*GridItemSize,GridStartY+(y+0.5)*GridItemSize, ВысотаТайла);}
    }
    /*Возвращает пограничные линии тайла, находящегося по высоте рядом с z*/
    private ArrayList<WSLine> GetTileLines(int x, int y, float z)
    {
        // Если такого тайла нет.
        if(x < 0 || x >= GridBlocksX * GridBlockItems || y < 0 || y >= GridBlocksY * GridBlockItems) {return null;}

        // Выясняем номер требуемого блока и тайла в блоке
        int НомерБлокаПоТайлуX = x / GridBlockItems;
        int НомерТайлаВБлокеX = x - НомерБлокаПоТайлуX * GridBlockItems;
        int НомерБлокаПоТайлуY = y / GridBlockItems;
        int НомерТайлаВБлокеY = y - GridBlockItems * НомерБлокаПоТайлуY;

        // Выясняем номера проверяемых блоков по Z
        int zНачальноеЗначение = Math.max((int)Math.floor((z - ManStepHeight - GridStartZ) / GridBlockHeight), 0);
        int zКонечноеЗначение = Math.min((int)Math.floor((z + ManStepHeight - GridStartZ) / GridBlockHeight), GridBlocksZ-1);

        // Тестируем тайл в подходящих по высоте блоках
        for(int zz = zНачальноеЗначение; zz <= zКонечноеЗначение; zz += 1)
        {
            // Подкачиваем блок карты перемещений, если необходимо.
            WalkBlock Блок = GetBlock(НомерБлокаПоТайлуX + GridBlocksX * (zz*GridBlocksY + НомерБлокаПоТайлуY));
            if(Блок!=null)
            {
                int НомерТайлаВБлоке=НомерТайлаВБлокеX + GridBlockItems * НомерТайлаВБлокеY;
                float ВысотаТайла = Блок.Tiles[НомерТайлаВБлоке];
                if(ВысотаТайла!=Float.NEGATIVE_INFINITY && !(Math.abs(ВысотаТайла-z)>=ManStepHeight))
                {
                    return Блок.BordersInTiles[НомерТайлаВБлоке];
                }
            }
        }

        // Возвращаем null если не нашли тайл.
        return null;
    }
    /*Возвращает информацию по тайлу с координатами x и y,
    находящемуся по высоте рядом с z: его высоту и набор мешей для отрисовки.
    Если ВключатьЛинии, то добавляются пограничные линии самого тайла и соседних тайлов без дубликатов.*/
    public TileInfo GetTileInfo(int x, int y, float z, boolean ВключатьЛинии)
    {
        // Если такого тайла нет.
        if(x < 0 || x >= GridBlocksX * GridBlockItems || y < 0 || y >= GridBlocksY * GridBlockItems) {return null;}

        // Выясняем номер требуемого блока и тайла в блоке
        int НомерБлокаПоТайлуX = x / GridBlockItems;
        int НомерТайлаВБлокеX = x - НомерБлокаПоТайлуX * GridBlockItems;
        int НомерБлокаПоТайлуY = y / GridBlockItems;
        int НомерТайлаВБлокеY = y - GridBlockItems * НомерБлокаПоТайлуY;

        // Выясняем номера проверяемых блоков по Z
        int zНачальноеЗначение = Math.max((int)Math.floor((z - ManStepHeight - GridStartZ) / GridBlockHeight), 0);
        int zКонечноеЗначение = Math.min((int)Math.floor((z + ManStepHeight - GridStartZ) / GridBlockHeight), GridBlocksZ-1);

        // Тестируем тайл в подходящих по высоте блоках
        for(int zz = zНачальноеЗначение; zz <= zКонечноеЗначение; zz += 1)
        {
            // Подкачиваем блок карты перемещений, если необходимо.
            WalkBlock Блок = GetBlock(НомерБлокаПоТайлуX + GridBlocksX * (zz*GridBlocksY+НомерБлокаПоТайлуY));
            if(Блок!=null)
            {
                int НомерТайлаВБлоке=НомерТайлаВБлокеX + GridBlockItems * НомерТайлаВБлокеY;
                float ВысотаТайла = Блок.Tiles[НомерТайлаВБлоке];
                if(ВысотаТайла!=Float.NEGATIVE_INFINITY && !(Math.abs(ВысотаТайла-z)>=ManStepHeight))
                {
                    // Формируем сведения о тайле
                    TileInfo TileInfo = new TileInfo();
                    TileInfo.Z = ВысотаТайла;
                    TileInfo.MeshesToRender=Блок.MeshesToRender[НомерТайлаВБлокеX/ TilesInVisBlock+VisBlocksInBlock*(НомерТайлаВБлокеY/ TilesInVisBlock)];

                    // Если запрашиваем пограничные линии, то собираем их и с соседних тайлов.
                    if(ВключатьЛинии)
                    {
                        TileInfo.Lines=new ArrayList<>();
                        for(int Y=-1;Y<=1;Y+=1)
                        {
                            for(int X=-1;X<=1;X+=1)
                            {
                                ArrayList<WSLine> TileInfo_Lines;
                                if(Y==0 && X==0) TileInfo_Lines = Блок.BordersInTiles[НомерТайлаВБлоке];
                                else TileInfo_Lines = GetTileLines(x+X,y+Y,ВысотаТайла);
                                if(TileInfo_Lines!=null)
                                {
                                    for(int i=0;i<TileInfo_Lines.size();i+=1)
                                    {
                                        TileInfo.Lines.add(TileInfo_Lines.get(i));
                                    }
                                }
                            }
                        }
                        // Безжалостно очищаем список линий от дубликатов
                        Collections.sort(TileInfo.Lines, new Comparator<WSLine>() {
                            @Override
                            public int compare(WSLine l1, WSLine l2) {
                                return l1.compare(l2);
                            }
                        });
                        int удаленоЛиний=0;
                        for(int ii=1;ii<TileInfo.Lines.size();ii+=1)
                        {
                            if(!TileInfo.Lines.get(ii).equals(TileInfo.Lines.get(ii-1)))
                            {
                                TileInfo.Lines.set(ii-удаленоЛиний,TileInfo.Lines.get(ii));
                            }
                            else {удаленоЛиний+=1;}
                        }

                        for(;удаленоЛиний>0;удаленоЛиний-=1)
                            TileInfo.Lines.remove(TileInfo.Lines.size()-1);
                    }

                    // Возвращаем данные
                    return TileInfo;
                }

            }
        }

        // Возвращаем null если не нашли тайл.
        return null;
    }

    public float GetTileHeight(int x, int y, float z)
    {
        // Если такого тайла нет.
        if(x < 0 || x >= GridBlocksX * GridBlockItems || y < 0 || y >= GridBlocksY * GridBlockItems) return Float.NaN;

        // Выясняем номер требуемого блока и тайла в блоке
        int НомерБлокаПоТайлуX = x / GridBlockItems;
        int НомерТайлаВБлокеX = x - НомерБлокаПоТайлуX * GridBlockItems;
        int НомерБлокаПоТайлуY = y / GridBlockItems;
        int НомерТайлаВБлокеY = y - GridBlockItems * НомерБлокаПоТайлуY;

        // Выясняем номера проверяемых блоков по Z
        int zНачальноеЗначение = Math.max((int)Math.floor((z - ManStepHeight - GridStartZ) / GridBlockHeight), 0);
        int zКонечноеЗначение = Math.min((int)Math.floor((z + ManStepHeight - GridStartZ) / GridBlockHeight), GridBlocksZ-1);

        // Тестируем тайл в подходящих по высоте блоках
        for(int zz = zНачальноеЗначение; zz <= zКонечноеЗначение; zz += 1)
        {
            // Подкачиваем блок карты перемещений, если необходимо.
            WalkBlock Блок = GetBlock(НомерБлокаПоТайлуX + GridBlocksX * (zz*GridBlocksY+НомерБлокаПоТайлуY));
            if(Блок!=null)
            {
                int НомерТайлаВБлоке=НомерТайлаВБлокеX + GridBlockItems * НомерТайлаВБлокеY;
                float ВысотаТайла = Блок.Tiles[НомерТайлаВБлоке];
                if(ВысотаТайла!=Float.NEGATIVE_INFINITY && !(Math.abs(ВысотаТайла-z)>=ManStepHeight))
                {
                    return ВысотаТайла;
                }
            }
        }

        // Возвращаем NaN если не нашли тайл.
        return Float.NaN;
    }
    /* Вычисляет высоту поверхности в точке между центрами тайлов: берет высоты четырех
    * окружающих тайлов и интерполирует их билинейно, пропуская отсутствующие тайлы*/
    public float GetTileHeightBilinear(float x, float y, float z) {
        // Смещаем центры тайлов, чтобы расчеты производить по граничным точкам.
        x -= 0.5f; y -= 0.5f;
        // Получаем номера тайлов, между которыми находится заданная точка.
        int xx1=(int)Math.floor(x); float dx1=x-xx1;
        int yy1=(int)Math.floor(y); float dy1=y-yy1;
        // Получаем высоту четырех тайлов, между которыми находиться точка
        float h11=GetTileHeight(xx1,yy1,z);
        boolean НетОпоры=Float.isNaN(h11);
        if(!НетОпоры) z=h11;
        float h21=GetTileHeight(xx1+1,yy1,z);
        if(НетОпоры && !Float.isNaN(h21)) {z=h21;НетОпоры=false;}
        float h12=GetTileHeight(xx1,yy1+1,z);
        if(НетОпоры && !Float.isNaN(h12)) {z=h12;НетОпоры=false;}
        float h22=GetTileHeight(xx1+1,yy1+1,z);
        if(НетОпоры && !Float.isNaN(h22)) {z=h22;}
        if(Float.isNaN(h11))
        {
            if(Float.isNaN(h21))
            {
                if(Float.isNaN(h12))
                {
                    if(Float.isNaN(h22)) {return Float.NaN;}
                    h12=GetTileHeight(xx1,yy1+1,z);
                }
                h21=GetTileHeight(xx1+1,yy1,z);
            }
            h11=GetTileHeight(xx1,yy1,z);
        }

        // Интерполируем
        float n=0,v=0;
        if(!Float.isNaN(h11)) {n+=(1-dx1)*(1-dy1);v+=(1-dx1)*(1-dy1)*h11;}
        if(!Float.isNaN(h21)) {n+=dx1*(1-dy1);v+=dx1*(1-dy1)*h21;}
        if(!Float.isNaN(h12)) {n+=(1-dx1)*dy1;v+=(1-dx1)*dy1*h12;}
        if(!Float.isNaN(h22)) {n+=dx1*dy1;v+=dx1*dy1*h22;}
        return v/n;
    }

    float GetHeightBilinear(Point3D point) {
        return GetTileHeightBilinear((float)((point.X-GridStartX)/GridItemSize),(float)((point.Y-GridStartY)/GridItemSize),(float)point.Z);
    }

    public Point3D GetPosition() {Point3D Результат=Position.Clone();Результат.Z+=ManEyeHeight;return Результат;}

    public SortedSet<Integer> GetVisibleMeshes()
    {
        return PositionTile.MeshesToRender;
    }

    private WSLine PositionLine=null;
    private double PositionInLine;
    private void UpdatePositionDetails() {
        // Если зритель скользит вдоль пограничной линии, то берем его позицию на линии
        if(PositionLine!=null) {
            Position=PositionLine.PointByPart(PositionInLine,WallClosest).To3D(Position.Z);
        }
        //Обновляем информацию по тайлу и линиям
        PositionTile= GetTileInfo((int)Math.floor((Position.X-GridStartX)/GridItemSize),(int)Math.floor((Position.Y-GridStartY)/GridItemSize),(float)Position.Z,true);

        // Высота позиции берется по высоте тайла
        Position.Z=PositionTile.Z;
    }

    double NextMoveHeigthCompensation=0;
    public void UpdatePosition(Point2D Направление)
    {
        // Перемещаемся на указанное количество метров
        Point3D ТекущаяПозиция=Position.Clone();
        double МетровЗашедПлан=Направление.Length();
        if(МетровЗашедПлан>0)
        {
            Направление=Направление.Div(МетровЗашедПлан);
            double МетровЗашедРельеф=Math.max(0,МетровЗашедПлан-NextMoveHeigthCompensation);
            while(МетровЗашедРельеф>0)
            {
                // Если зритель находится не на пограничной линии, то смотрим на возможные пересечения
                if(PositionLine==null)
                {
                    // Ищем ближайшее пересечение с пограничными линиями
                    double d=Double.POSITIVE_INFINITY;
                    double d_;
                    for(int i=0; i< PositionTile.Lines.size(); i+=1)
                    {
                        WSLine TileLine = PositionTile.Lines.get(i);
                        if(!Geometry.IgnoreLine(Position.To2D(),Направление,TileLine.P1,TileLine.P2))
                        {
                            d_=Geometry.RayCrossSectorWithBalls(TileLine.P1,TileLine.P2,0.4*WallClosest,Position.To2D(),Направление);
                            if(!Double.isNaN(d_) && d_<d) d=d_;
                        }
                    }
                    // Сокращаем путь до препятствия
                    d=Math.min(МетровЗашедРельеф,Math.min(GridItemSize,d));
                    Position.Inc(Направление.Mul(d).To3D(0));

                    // Уменьшаем оставшийся путь
                    if(d==МетровЗашедРельеф) {МетровЗашедРельеф=0;}
                    else {МетровЗашедРельеф-=d;}

                    // Ищем пограничную линию, в опасной близости от которой находится зритель
                    double НайденоРасстояние=Utils.sqr(WallClosest*0.7);
                    for(int i=0; i< PositionTile.Lines.size(); i+=1)
                    {
                        WSLine TileLine = PositionTile.Lines.get(i);
                        if(!Geometry.IgnoreLine(Position.To2D(),Направление,TileLine.P1,TileLine.P2))
                        {
                            double Расстояние=Geometry.PointToSectorSqrDist(Position.To2D(),TileLine.P1,TileLine.P2);
                            if(Расстояние<НайденоРасстояние)
                            {
                                PositionLine=TileLine;
                                НайденоРасстояние=Расстояние;
                            }
                        }
                    }
                    if(PositionLine!=null)
                    {
                        // Запоминаем положение проекции зрителя на найденной линии
                        PositionInLine = Geometry.PointProjectionToSectorPosition(Position.To2D(),PositionLine.P1,PositionLine.P2);
                    }

                    // Обновляем информацию по данной позиции
                    UpdatePositionDetails();
                } else
                {
                    // Если направление движения уводит от линии, то отрываемся от нее
                    if(Geometry.MoveToRight(Направление,PositionLine.P1,PositionLine.P2)) {PositionLine=null;continue;}

                    // Скорость скольжения вдоль линии: проекция направления с добавкой, чтобы не застревать
                    Point2D Вектор=PositionLine.P2.Sub(PositionLine.P1);
                    double ДлинаВектора=Вектор.Length();
                    double Проекция=Вектор.Div(ДлинаВектора).Mul(Направление);
                    double Скорость=Math.signum(Проекция)*0.3+Проекция*0.7;
                    if(Скорость==0) break;

                    // Путь до конца линии в направлении скольжения
                    double ДоКонцаЛинии=(Скорость<0 ? PositionInLine : 1-PositionInLine)*ДлинаВектора/Math.abs(Скорость);
                    double d=Math.min(МетровЗашедРельеф,Math.min(GridItemSize,ДоКонцаЛинии));

                    // Перемещаем зрителя в нужное положение
                    if(d==МетровЗашедРельеф) {МетровЗашедРельеф=0;}
                    else МетровЗашедРельеф-=d;
                    PositionInLine+=Скорость*d/ДлинаВектора;
                    UpdatePositionDetails();

                    // Если достигли конца линии, то пытаемся выяснить куда дальше идти.
                    if(d==ДоКонцаЛинии)
                    {
                        // Ищем линию, продолжающую текущую
                        WSLine BestNextLine = null;
                        for(int i=0; i< PositionTile.Lines.size();i+=1)
                        {
                            WSLine TileLine=PositionTile.Lines.get(i);
                            if((Скорость>0) ? TileLine.P1.equals(PositionLine.P2) : TileLine.P2.equals(PositionLine.P1)) {BestNextLine=TileLine;break;}
                        }
                        if(BestNextLine==null)
                        {
                            Log.e("WalkSurface","Неможливо знайти сусідню стіну в процесі ходьби.");
                        }
                        if(BestNextLine!=null && !Geometry.MoveToRight(Направление,BestNextLine.P1,BestNextLine.P2))
                        {
                            if((Скорость>0) ? Geometry.MoveToForward(Направление,BestNextLine.P1,BestNextLine.P2) : Geometry.MoveToBackward(Направление,BestNextLine.P1,BestNextLine.P2))
                            {
                                // Переходим на новую линию с соответствующего ее конца.
                                PositionLine = BestNextLine;
                                PositionInLine = (Скорость>0) ? 0.0 : 1.0;
                                continue;
                            }
                            break;
                        }
                        PositionLine=null;
                    }
                }
            }
            // Уточняем высоту интерполяцией
            Position.Z = GetHeightBilinear(Position);
        }
        // Разница между пройденным путем в пространстве и на плоскости учитывается при следующем перемещении
        NextMoveHeigthCompensation=Position.Sub(ТекущаяПозиция).Length()-Position.To2D().Sub(ТекущаяПозиция.To2D()).Length();
    }

    static class WSLine {

        Point2D P1, P2, D1, D2;
        // Точка на линии в доле part от P1 к P2, отодвинутая от стены смещениями концов D1, D2
        public Point2D PointByPart(double part, double wallClosest) {
            double rest = 1.0 - part;
            return new Point2D((P1.X + D1.X * wallClosest) * rest + (P2.X + D2.X * wallClosest) * part,
                    rest * (P1.Y + D1.Y * wallClosest) + part * (P2.Y + D2.Y * wallClosest));
        }

        public WSLine(Point2D p0,Point2D p1,Point2D p2,Point2D p3) {
            P1=p1;
            P2=p2;
            // Смещения концов - точки пересечения прямых, параллельных соседним сторонам и сдвинутых на единицу по нормали
            double cos0,sin0,cos1,sin1,cos2,sin2,c0,c1,c2,d;
            // Нормаль к стороне p0 p1
            cos0= p1.Y-p0.Y;
            sin0=p0.X-p1.X;
            d=Math.sqrt(cos0*cos0+sin0*sin0);
            cos0/=d;
            sin0/=d;
            // Вычисляем расстояние сдвинутой прямой от точки 0,0
            c0=(p0.X+cos0)*cos0+(p0.Y+sin0)*sin0;

            // Нормаль к стороне p1 p2
            cos1= p2.Y-p1.Y;
            sin1=p1.X-p2.X;
            d=Math.sqrt(cos1*cos1+sin1*sin1);
            cos1/=d;
            sin1/=d;
            // Вычисляем расстояние сдвинутой прямой от точки 0,0
            c1=(p1.X+cos1)*cos1+(p1.Y+sin1)*sin1;

            // Нормаль к стороне p2 p3
            cos2= p3.Y-p2.Y;
            sin2=p2.X-p3.X;
            d=Math.sqrt(cos2*cos2+sin2*sin2);
            cos2/=d;
            sin2/=d;
            // Вычисляем расстояние сдвинутой прямой от точки 0,0
            c2=(p2.X+cos2)*cos2+(p2.Y+sin2)*sin2;

            // Пересечение сдвинутых прямых сторон p0 p1 и p1 p2
            d=1/(cos0*sin1-cos1*sin0);
            D1=new Point2D((c0*sin1-sin0*c1)*d-P1.X,(cos0*c1-c0*cos1)*d-P1.Y);

            // Пересечение сдвинутых прямых сторон p1 p2 и p2 p3
            d=1/(cos1*sin2-cos2*sin1);
            D2=new Point2D((sin2*c1-c2*sin1)*d-P2.X,(cos1*c2-cos2*c1)*d-P2.Y);
        }
        /*Сравнение линий по P1, а при равенстве - по P2*/
        int compare(WSLine b) {
            int result = P1.compare(b.P1);
            if (result != 0) {
                return result;
            }
            return P2.compare(b.P2);
        }

        @Override
        public boolean equals(Object object) {
            if(object!=null && object instanceof WSLine) {
                if(P1.equals(((WSLine)object).P1) && P2.equals(((WSLine)object).P2)) return true;
            }
            return false;
        }
    }

    class WalkBlock {
        long LastUsed;
        float[] Tiles;
        ArrayList<WSLine>[] BordersInTiles;
        SortedSet<Integer>[] MeshesToRender;
        /*request - номер блока в массиве сжатых блоков*/
        WalkBlock(int request) throws IOException {

            // Создадим арифметический декодер из потока данных для блока
            ArithmeticDecoder decoder= new ArithmeticDecoder((ByteBuffer)((Buffer)CompressedBlocks[request]).position(0));

            // Создадим массив тайлов
            Tiles = new float[GridBlockItems * GridBlockItems];
            //Декодируем битовую маску сооотвествия тайлам
            decoder.Statistic=Statistic[0];
            int Выдано = 0;
            int[] ГраницаКартинки = new int[0];
            for(int yy = 0; yy < GridBlockItems; yy+=1)
            {
                // Маска строки получается из маски предыдущей строки через XOR
                ГраницаКартинки = Utils.SetsXor(ГраницаКартинки,decoder.DecodeSetAsArray(),true);
                // Перемещаем данные в массив тайлов
                int xx = 0;
                for(int gg = 0; gg < ГраницаКартинки.length; gg+=2)
                {
                    int ПустыеНачало = ГраницаКартинки[gg];
                    int ПустыеКонец  = (gg<ГраницаКартинки.length-1) ? ГраницаКартинки[gg+1] : GridBlockItems;
                    if(ПустыеНачало > GridBlockItems || ПустыеКонец > GridBlockItems)
                    {
                        throw new IOException("Invalid walk block tile mask");
                    }
                    for(;xx < ПустыеНачало; xx+=1, Выдано+=1) {Tiles[Выдано] = Float.NEGATIVE_INFINITY;}
                    for(;xx < ПустыеКонец; xx+=1, Выдано+=1) {Tiles[Выдано] = 0.0f;}
                }
                for(;xx < GridBlockItems; xx+=1, Выдано+=1)
                {
                    Tiles[Выдано] = Float.NEGATIVE_INFINITY;
                }
            }

            // Декодируем высоты имеющихся тайлов
            decoder.Statistic=Statistic[1];
            int ТекущийБлок=request/(GridBlocksX*GridBlocksY);
            WaveletRead(decoder,Tiles,GridBlockItems,GridBlockItems,(float)(ТекущийБлок*GridBlockHeight+GridStartZ),(float)((ТекущийБлок+1)*GridBlockHeight+GridStartZ));

            // Раскладываем пограничные линии по занятым ими тайлам
            decoder.Statistic=Statistic[2];
            BordersInTiles=new ArrayList[GridBlockItems*GridBlockItems];
            int BlockStartX = request % GridBlocksX * GridBlockItems;
            int BlockStartY = request / GridBlocksX % GridBlocksY * GridBlockItems;
            int Пограничных_Линий = decoder.Decode();
            for(int linei = 0; linei < Пограничных_Линий; linei+=1)
            {
                // Пропуск точек в первом отрезке и число тайлов, занятых ломаной в этом блоке
                int Пропуск = decoder.Decode();
                int Длина = decoder.Decode();
                // Первые три вершины ломаной, координаты приращениями
                int nxx0 = decoder.Decode();
                int nxy0 = decoder.Decode();
                Point2D p0 = new Point2D(GridStartX + nxx0*GridItemSize,GridStartY + nxy0*GridItemSize);
                int nxx1 = nxx0 + decoder.Decode();
                int nxy1 = nxy0 + decoder.Decode();
                Point2D p1 = new Point2D(GridStartX + nxx1*GridItemSize,GridStartY + nxy1*GridItemSize);
                int nxx2 = decoder.Decode() + nxx1;
                int nxy2 = decoder.Decode() + nxy1;
                Point2D p2 = new Point2D(GridStartX + nxx2*GridItemSize,GridStartY + nxy2*GridItemSize);
                while(Длина > 0)
                {
                    int nxx3 = decoder.Decode() + nxx2;
                    int nxy3 = decoder.Decode() + nxy2;
                    Point2D p3 = new Point2D(GridStartX + nxx3*GridItemSize,GridStartY + nxy3*GridItemSize);
                    WSLine Line = new WSLine(p0,p1,p2,p3);
                    // Раскладываем отрезок p1 p2 по тайлам, через которые он проходит
                    int[] Точки=Geometry.IntLineToPoints(nxx1, nxy1, nxx2, nxy2);
                    int ЧислоТочек = Точки.length >> 1;
                    for(; Длина > 0 && Пропуск < ЧислоТочек; Пропуск+=1, Длина-=1)
                    {
                        int ii=Пропуск*2;
                        int tx=Точки[ii]-BlockStartX;
                        int ty=Точки[ii+1]-BlockStartY;
                        if(tx<0 || tx>=GridBlockItems || ty<0 || ty>=GridBlockItems) {continue;}
                        int i=tx + ty*GridBlockItems;
                        if(BordersInTiles[i]==null) {BordersInTiles[i]=new ArrayList<>();}
                        BordersInTiles[i].add(Line);
                    }
                    p0 = p1;
                    nxx1 = nxx2;
                    nxy1 = nxy2;
                    nxx2 = nxx3;
                    nxy2 = nxy3;
                    Пропуск = 0;
                    p1 = p2;
                    p2 = p3;
                }
            }

            // Декодируем наборы мешей для отрисовки визуальных блоков
            decoder.Statistic=Statistic[3];
            int Xvis=0,Yvis=0;
            MeshesToRender=new SortedSet[VisBlocksInBlock*VisBlocksInBlock];
            SortedSet<Integer> NewSet=new TreeSet<>();
            for(int yy = 0; yy < VisBlocksInBlock; yy+=1)
            {
                for(int xx = 0; xx < VisBlocksInBlock; xx+=1)

                {
                    // Проверяем, что визуальный блок действительно имеет тайлы
                    boolean ЕстьНепустыеТайлы=false;
                    for(int yyy = TilesInVisBlock*yy, yyyy=0; !ЕстьНепустыеТайлы && yyy < GridBlockItems && yyyy < TilesInVisBlock; yyy+=1,yyyy+=1)
                    {
                        for(int xxx = TilesInVisBlock*xx, xxxx=0; !ЕстьНепустыеТайлы && xxx < GridBlockItems && xxxx < TilesInVisBlock; xxx+=1,xxxx+=1)
                        {
                            if(Tiles[xxx + GridBlockItems*yyy]!=Float.NEGATIVE_INFINITY) ЕстьНепустыеТайлы=true;
                        }
                    }

                    // Набор мешей получается из предыдущего набора через XOR
                    if(ЕстьНепустыеТайлы)
                    {
                        NewSet = Utils.sortedSetsXor(NewSet,decoder.decodeSortedSet(),true);
                        MeshesToRender[Xvis+Yvis*VisBlocksInBlock]=NewSet;
                    }

                    Xvis+=1;
                }
                Xvis=0;
                Yvis+=1;
            }
        }
    }

    static class TileInfo {
        public double Z;
        public SortedSet<Integer> MeshesToRender;
        public ArrayList<WSLine> Lines;
    }
}
